/*
 * Drives MusicService under Robolectric the way its clients do. A MediaControllerCompat on the
 * session token queues and plays tracks, and the tests read the posted notification and press its
 * buttons by sending their PendingIntents. After each step the main looper is idled, so posted
 * session callbacks and notification updates have run before the checks. setUp captures the
 * service's MediaPlayer so tests can inspect and move its shadow.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;
    private MediaPlayer mPlayer;

    @Before
    public void setUp() {
        // The listener must be set before create(), because onCreate builds the player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
        // create() runs onCreate only; the service is neither started nor bound.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    /** Queues a track of section as the player screen would; a null item or thumbnail is left out. */
    void queue(String section, String item, String thumbnail) {
        String uri = "https://example.com/" + section + "/" + item + ".mp3";
        // The shadow player accepts only data sources it has media info for; this one lasts 60000
        // ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Bundle extras = new Bundle();
        extras.putString("__PLAYLIST_ID__", "list-" + section);
        extras.putString("__UNFORMATTED_ID__", item);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        // The media id is the section, so all tracks of a section share it, and play(section)
        // picks among them as MusicService's onPlayFromMediaId does.
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(section)
                .setTitle("Title " + item).setSubtitle("Subtitle " + item).setMediaUri(Uri.parse(uri))
                .setExtras(extras).build());
        // addQueueItem reaches the session through posted calls, so the looper must run before the
        // next step.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the notification posted under id 103, or null when none is posted or it was
     * cancelled.
     */
    static Notification shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(103);
    }

    static String buttons(Notification notification) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            labels.add(action.title.toString());
        }
        return String.join(" ", labels);
    }

    /** Presses the shown notification's button of that label, as the user would. */
    static String press(String label) throws PendingIntent.CanceledException {
        for (Notification.Action action : shown().actions) {
            if (action.title.toString().equals(label)) {
                action.actionIntent.send();
                idle();
                return shadowOf(action.actionIntent).getSavedIntent().getAction();
            }
        }
        throw new AssertionError(label + " is not in " + buttons(shown()));
    }

    void play(String section) {
        mController.getTransportControls().playFromMediaId(section, null);
        idle();
    }

    private static boolean ongoing(Notification notification) {
        return (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    /**
     * The first play loads the section's first track, index 0 of two, so the test expects Pause
     * and Next but no Previous.
     */
    @Test
    public void playingATrackShowsItsNotificationInTheForeground() {
        queue("podcasts", "one", null);
        queue("podcasts", "two", null);
        play("podcasts");

        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("Title one", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Subtitle one", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause Next", buttons(notification));
        assertFalse(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void aSectionWithTheNotificationPlayerDisabledGetsNone() {
        queue("jingles", "one", null);
        play("jingles");

        assertNull(shadowOf(mService).getLastForegroundNotification());
        assertNull(shown());
    }

    @Test
    public void buttonsSkipPauseAndResume() throws Exception {
        queue("podcasts", "one", null);
        queue("podcasts", "two", null);
        queue("podcasts", "three", null);
        play("podcasts");
        // Restarts the notification directly with a playlist id other than the track's
        // "list-podcasts"; the presses below must still work after that.
        ReflectionHelpers.<MusicNotificationManager>getField(mService, "mNotificationManager")
                .startNotification("podcasts", "list-other");

        // Next plays index 1 of three, so both skips are offered, and the test expects the
        // notification to be ongoing while playing.
        press("Next");
        assertEquals("Title two", title());
        assertEquals("Previous Pause Next", buttons(shown()));
        assertTrue(ongoing(shown()));

        press("Pause");
        assertFalse(mPlayer.isPlaying());
        assertEquals("Previous Play Next", buttons(shown()));
        assertFalse(ongoing(shown()));

        // Play then resumes: index 1 is current and buffered, so play skips the reload and the
        // position stays at 20000.
        shadowOf(mPlayer).setCurrentPosition(20000);
        press("Play");
        assertTrue(mPlayer.isPlaying());
        assertEquals(20000, mPlayer.getCurrentPosition());

        press("Previous");
        assertEquals("Title one", title());

        press("Pause");
        // With the session's metadata cleared, the Play button must still be there, because press
        // would throw otherwise, yet the player is expected to stay paused.
        ReflectionHelpers.<MediaSessionCompat>getField(mService, "mSession").setMetadata(null);
        idle();
        press("Play");
        assertFalse(mPlayer.isPlaying());
    }

    @Test
    public void aLiveSectionStopsOrResetsAsItsSettingsSay() throws Exception {
        queue("radio", "one", null);
        queue("concerts", "two", null);

        play("radio");
        assertEquals("com.obvizo.seedworld.stop", press("Pause"));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mPlayer).getState());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertNotNull(shown());

        // "concerts" is index 1; the search in onPlayFromMediaId finds it, since the loaded
        // "radio" track has another id.
        play("concerts");
        assertFalse(shadowOf(mService).isForegroundStopped());
        assertEquals("com.obvizo.seedworld.stop", press("Pause"));
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayer).getState());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals("Title two", title());
    }

    @Test
    public void destroyingTheServiceTakesTheNotificationDown() {
        queue("podcasts", "one", null);
        play("podcasts");

        mServiceController.destroy();
        assertNull(shown());
        assertTrue(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void tappingTheNotificationOpensTheSplashScreenAtItsTrack() throws Exception {
        queue("podcasts", null, null);
        queue("podcasts", "two", null);
        play("podcasts");

        Intent link = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("", link.getDataString());
        ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class, link).setup();
        // The content frame's first child is the TextView that onCreate set as the content view.
        TextView text = (TextView) ((ViewGroup) splash.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("", text.getText().toString());

        press("Next");
        link = shadowOf(shown().contentIntent).getSavedIntent();
        assertEquals("seedworld://#!section=podcasts&item=two", link.getDataString());
        splash.newIntent(link);
        assertEquals("Section podcasts\nItem two", text.getText().toString());
    }

    @Test
    public void albumArtShowsOnceTheCacheHoldsIt() throws Exception {
        // A 1-by-2 PNG in a temp file lets the file: URL load through URL.openStream without a
        // network.
        File file = File.createTempFile("art", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(new int[] {Color.BLUE, Color.BLUE}, 1, 2, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = file.toURI().toString();
        queue("podcasts", "one", url);
        queue("podcasts", "two", null);
        play("podcasts");
        assertEquals(0xffff9800, largeIcon().getPixel(24, 24));  // the audio-track icon

        // Polls for up to 100 × 50 ms = 5 s while the single loader thread fetches the file; a
        // look-up during that time starts no second load.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(50);
        }
        // Pause redraws the notification, which is then expected to use the cached 1-by-2 bitmap.
        press("Pause");
        assertEquals(2, largeIcon().getHeight());
        assertEquals(Color.BLUE, largeIcon().getPixel(0, 1));

        // Track two has no thumbnail, so the test expects a different icon from the one shown for
        // track one's art before it was cached.
        press("Next");
        assertEquals(0xff2e7d32, largeIcon().getPixel(24, 24));  // the app icon
    }

    private static String title() {
        return shown().extras.getString(Notification.EXTRA_TITLE);
    }

    private static Bitmap largeIcon() {
        return shown().getLargeIcon().getBitmap();
    }
}
