/*
 * Runs a media-browser service whose session holds a list of tracks and plays them one at a time
 * on a single MediaPlayer. Controllers add tracks and send play, pause, stop, skip and a reset
 * action through the session callback. Each command moves the player, then publishes a fresh
 * playback state; play also publishes metadata and starts the notification. mCurrent and mBuffered
 * decide whether a play reloads the track or resumes it. onCreate must run first, since every
 * callback uses the session, player and notification manager it builds.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.seedworld.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks queued on its media session and keeps the media notification of
 * {@link MusicNotificationManager} going while it does.
 */
public class MusicService extends MediaBrowserServiceCompat {

    private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
    /**
     * Index into mQueue of the loaded track; it is -1 until the first successful play, so setState
     * offers no Previous before then.
     */
    private int mCurrent = -1;
    /** Whether the player holds the current track, so that play resumes it. */
    private boolean mBuffered;

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    private final MediaSessionCompat.Callback mSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            mQueue.add(description);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Resumes the loaded track when its media id matches, before any search. Tracks can
            // share one id: with a1 and a2 both under "x" and a2 loaded, playFromMediaId("x")
            // resumes a2 rather than going back to a1.
            if (mCurrent >= 0 && mQueue.get(mCurrent).getMediaId().equals(mediaId)) {
                play(mCurrent);
                return;
            }
            // Otherwise plays the first track with that id; an id that no track has does nothing
            // and sets no state.
            for (int i = 0; i < mQueue.size(); i++) {
                if (mQueue.get(i).getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            // The buffer stays, so that play goes on from it.
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only this action drops the buffer; clearing mBuffered makes the next play reload
            // even the same index, and setState then reports position 0.
            if ("ACTION_RESET".equals(action)) {
                mPlayer.reset();
                mBuffered = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Skips stay inside the queue; at either end the press does nothing, matching the skip
            // actions setState leaves out.
            if (mCurrent > 0) {
                play(mCurrent - 1);
            }
        }

        @Override
        public void onSkipToNext() {
            if (mCurrent + 1 < mQueue.size()) {
                play(mCurrent + 1);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "media_channel", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag MediaControllerCompat.addQueueItem throws, so onAddQueueItem would
        // never fill the queue.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(mSessionCallback);
        setSessionToken(mSession.getSessionToken());
        mPlayer = new MediaPlayer();
        // A RemoteException from the notification manager's constructor is rethrown unchecked, so
        // the service fails to start.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        // The notification goes first, while player and session still exist; both are then
        // released.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The queue is the session's: a browser gets no children.
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /** Plays the queue's track at index: resumes it from the buffer when the player holds it. */
    private void play(int index) {
        MediaDescriptionCompat track = mQueue.get(index);
        Bundle extras = track.getExtras();
        // Reloads when another track is asked for or the buffer was dropped. For example, play(1)
        // with mCurrent 1 and mBuffered true skips this block and resumes where the player paused.
        if (index != mCurrent || !mBuffered) {
            mPlayer.reset();
            try {
                mPlayer.setDataSource(track.getMediaUri().toString());
                // prepare() is synchronous, so the calling thread waits until the source is ready.
                mPlayer.prepare();
            } catch (IOException e) {
                throw new IllegalStateException("Can't play " + track.getMediaUri(), e);
            }
            // mCurrent and mBuffered change only after a successful prepare, and metadata is
            // published only on such a load, never on a resume.
            mCurrent = index;
            mBuffered = true;
            MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.getMediaId())
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.getTitle())
                    .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.getSubtitle())
                    .putString("__SECTION_ID__", track.getMediaId());
            for (String key : new String[] {"__PLAYLIST_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__"}) {
                metadata.putString(key, extras.getString(key));
            }
            mSession.setMetadata(metadata.build());
        }
        mPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        // Runs on every play, resumes included, with the media id and the __PLAYLIST_ID__ extra.
        mNotificationManager.startNotification(track.getMediaId(), extras.getString("__PLAYLIST_ID__"));
    }

    private void setState(int state) {
        // Play-from-id, pause and stop are always offered, and skips only where a neighbour
        // exists. With three tracks, mCurrent 1 adds both skips, mCurrent 0 only next, and
        // mCurrent 2 only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mCurrent > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mCurrent + 1 < mQueue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is the player's only while it holds a track, otherwise 0; the speed is
        // always 1.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, mBuffered ? mPlayer.getCurrentPosition() : 0, 1f).build());
    }
}
