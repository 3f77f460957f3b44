/*
 * Reuses MusicServiceTest's helpers under its own runner. It calls setUp by hand, because JUnit
 * runs @Before only for the class's own tests. Each printed line gives the notification's title,
 * text and button labels. A press of a label the notification lacks throws AssertionError.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates MusicService as Android does; this does only what the player
 * screen would (queue two tracks, play), then presses the notification's buttons, printing the
 * notification after each step. Run it with: mvn -B test -Dtest=MusicServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample {

    @Test
    public void run() throws Exception {
        MusicServiceTest app = new MusicServiceTest();
        app.setUp();
        app.queue("podcasts", "first", null);
        app.queue("podcasts", "second", null);
        app.play("podcasts");
        print("play");
        for (String button : new String[] {"Next", "Pause", "Play"}) {
            MusicServiceTest.press(button);
            print(button);
        }
    }

    private static void print(String step) {
        Notification notification = MusicServiceTest.shown();
        System.out.println(step + " -> " + notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " | " + MusicServiceTest.buttons(notification));
    }
}
