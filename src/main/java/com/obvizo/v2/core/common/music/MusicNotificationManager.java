/*
 * Builds and maintains the media-style notification for MusicService's playback session and keeps
 * the service in the foreground while it is shown. The constructor gets a MediaControllerCompat
 * for the service's session token and prepares broadcast PendingIntents for play, pause, stop,
 * previous and next. startNotification reads the controller's metadata and state, builds the
 * notification, registers the controller callback and this receiver, and starts the foreground
 * service. After that, the callback rebuilds and reposts the notification on each metadata or
 * state change, and button taps come back through onReceive to the session's transport controls.
 * stopNotification undoes the registrations and removes the notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.seedworld.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSessionToken. This is required so that the music service don't get killed during
 * playback.
 *
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Used by notify, startForegroundForMusicService and cancel alike, so every rebuild replaces
     * the one notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 103;

    private final MusicService mMusicService;
    /**
     * Set only in updateSessionToken, together with mController; onReceive needs it to forward
     * button taps.
     */
    private MediaControllerCompat.TransportControls mTransportControls;

    private final PendingIntent mPlayIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    /**
     * Last session token seen; updateSessionToken compares it with the service's current token to
     * decide whether to rebuild mController.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    /**
     * Cached by startNotification and by the callback; createNotification returns null while
     * either this or mPlaybackState is null.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Tracks whether the callback and receiver are registered and the notification is shown;
     * setStarted can change it without touching those registrations.
     */
    private boolean mNotificationDisplayed;
    /**
     * These three are refreshed from the metadata on each createNotification: the playlist id
     * drives re-registration in startNotification, the section id picks the stop behaviour in
     * onReceive, and the live flag swaps pause for stop.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // A stopped or empty state drops the foreground with false, whereas stopNotification
            // passes true; any other state rebuilds and reposts under the same id.
            if (state.getState() == PlaybackState.STATE_STOPPED ||
                    state.getState() == PlaybackState.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // New metadata can change the section, playlist and live flag, since
            // createNotification recomputes them on each build.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // The session owner dropped its session, so this picks up the service's current token;
            // a RemoteException from building the new controller is swallowed so the callback
            // returns normally.
            try {
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    public MusicNotificationManager(@NonNull MusicService service) throws RemoteException {
        mMusicService = service;
        // Runs while mNotificationDisplayed is still false, so the controller is created but the
        // callback is not registered here; startNotification does that.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five broadcasts share request code 100 but differ by action, so each is a distinct
        // PendingIntent; FLAG_CANCEL_CURRENT replaces any left from an earlier instance, and
        // setPackage limits delivery to this app's package.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.seedworld.pause").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.seedworld.play").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.seedworld.stop").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.seedworld.prev").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent("com.obvizo.seedworld.next").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Clear any notifications still showing.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String feedId, String currentPlaylistId) {
        // A per-feed setting can switch the notification player off; then nothing is posted or
        // registered.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(feedId))
            return;

        // mController must already exist, which needs the service to have had a session token when
        // updateSessionToken last ran.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // The callback and receiver are registered on first display, or anew when the playlist id
        // differs. mPlaylistId has just been refreshed from the metadata by createNotification.
        // currentPlaylistId must not be null.
        if (!mNotificationDisplayed || !currentPlaylistId.equals(mPlaylistId)) {
            if (notification != null) {
                // Unregistering first keeps a playlist change from leaving the callback and
                // receiver registered twice.
                if (mNotificationDisplayed) {
                    mController.unregisterCallback(mCb);
                    try {
                        mMusicService.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        // ignore if the receiver is not registered.
                    }
                }
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.seedworld.next");
                // Live streams listen for stop instead of pause, matching the button
                // addPlayPauseAction shows; the filter follows the live flag only as of this
                // registration.
                filter.addAction(mIsLiveStream ? "com.obvizo.seedworld.stop" : "com.obvizo.seedworld.pause");
                filter.addAction("com.obvizo.seedworld.play");
                filter.addAction("com.obvizo.seedworld.prev");
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            // Set after createNotification ran, so on a first call setNotificationPlaybackState
            // took its early-return branch for that build.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Does nothing unless the notification is marked shown, so repeated calls have no further
        // effect.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // The receiver may not be registered, for example after setStarted(true) alone; the
            // catch keeps that IllegalArgumentException from propagating.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // ignore if the receiver is not registered.
            }

        }
    }

    /**
     * Changes only the flag and registers or unregisters nothing, but later calls to
     * updateSessionToken, startNotification and stopNotification act on it.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        // Only actions in the filter registered by startNotification arrive here; the live flag at
        // that time decides whether pause or stop is included.
        switch (action) {
            case "com.obvizo.seedworld.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.seedworld.play":
                // This resumes by media id from the last metadata, if there is any.
                if (mMetadata != null) {
                    mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                }
                break;
            case "com.obvizo.seedworld.stop":
                // A section setting chooses between the custom ACTION_RESET action and a plain
                // stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case "com.obvizo.seedworld.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.seedworld.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Rebuilds only when a token appears for the first time or differs from the stored one; a
        // token that stays null or equal leaves everything as is. If the new token is null, the
        // old controller is unregistered but kept.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is re-attached only while the notification is shown, so a hidden
                // notification is not rebuilt by session events.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top; the data carries the deep
        // link built below.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        // Activity and broadcast PendingIntents are kept apart even with the same request code,
        // and FLAG_CANCEL_CURRENT makes each rebuild carry the current item's link.
        return PendingIntent.getActivity(mMusicService, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        // Reads mMetadata directly, so it relies on createNotification's null check having passed.
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        // A missing id yields an empty string and so an empty data URI; for section s1 and item i9
        // the result is the custom scheme followed by #!section=s1&item=i9.
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemId);
    }

    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a null section id into the text null before the type lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mMusicService, "media_channel");
        MediaDescriptionCompat description = mMetadata.getDescription();

        String thumbnailUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap art;
        // A nonempty thumbnail URL is looked up in the album art cache, falling back to the
        // audiotrack drawable when not cached; no URL at all uses the app icon.
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(thumbnailUrl);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // Add possible actions by looking at the mPlaybackState state
        int numberOfVisibleActions = 0;

        // Example: with previous supported, the actions are previous (0), play/pause (1) and next,
        // so the compact view gets index 1; without previous, play/pause is index 0.
        if ((mPlaybackState.getActions() & PlaybackState.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // The play/pause action comes after previous, so its index in compact view moves by one
            numberOfVisibleActions++;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackState.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);
        MediaStyle style = new MediaStyle();
        // Only the play/pause button appears in the compact view; the cancel button sends a media
        // stop key.
        style.setShowActionsInCompactView(numberOfVisibleActions)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());
        notificationBuilder.setStyle(style);
        notificationBuilder.setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        // Non-live items get a chronometer, though setNotificationPlaybackState switches it off
        // again when not playing.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * Creates button intent
     *
     * @return pending intent
     */
    @NonNull
    private PendingIntent createActionIntent() {

        // Wraps a KEYCODE_MEDIA_STOP down event in an ACTION_MEDIA_BUTTON broadcast addressed to
        // this package.
        Intent keyEvent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        keyEvent.setPackage(mMusicService.getPackageName());
        keyEvent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, keyEvent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Playing shows pause, or stop with the stop intent for live streams; any other state,
        // including buffering, shows play.
        if (mPlaybackState.getState() == PlaybackState.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When not marked displayed, this drops the foreground state and returns, leaving when,
        // chronometer and ongoing as the builder has them.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackState.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdating the timestamp by the position makes the chronometer start at the current
            // position: at position 30000 ms it reads 0:30. A negative position takes the else
            // branch.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackState.STATE_PLAYING);
    }
}
