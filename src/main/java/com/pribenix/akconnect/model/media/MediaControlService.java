/*
 * Keeps a media session and a player notification in step with track, playback and renderer
 * updates that arrive through the LocalBinder. It also turns session transport callbacks,
 * headset-hook presses, notification broadcasts and audio-becoming-noisy events into
 * PlaybackListener calls. onCreate builds the session, the receivers and a main-looper handler,
 * and release tears them down; release is reached from onDestroy, onTaskRemoved or the binder.
 * Track updates go into a shared NowPlayingState. When it reports a change, an art request is
 * posted to the handler and Glide loads a bitmap. The bitmap is applied only if it still matches
 * the current URI or fallback id, and then metadata is published again.
 */
package com.pribenix.akconnect.model.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.upnp.log.LogUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaControlService extends MediaBrowserServiceCompat {

    private final String logTag = LogUtil.getTag(getClass());
    private final int defaultFlags = 0;
    /**
     * Glide decodes art into a 128 by 128 target, so the bitmaps handed to the session and the
     * notification stay small.
     */
    private final int albumArtSize = 128;
    /**
     * These two Bundle keys pair the art URI with its fallback resource id inside handler
     * messages, and handleMessage reads both back with the same keys.
     */
    private final String albumArtUriKey = "keyAlbumArtUri";
    private final String defaultAlbumArtIdKey = "keyDefaultAlbumArtId";
    /**
     * After the first headset-hook press, further presses are counted during this window, and then
     * a single action is chosen.
     */
    private final int headsetKeyDelayMs = 500;

    /**
     * Created lazily in onBind and then reused for every bind that is not a browser bind.
     */
    private LocalBinder binder = null;
    private MediaSessionCompat mediaSession = null;
    private PlayerNotification notification = null;
    /**
     * Every transport command is delivered to each listener returned by getItems.
     */
    private ListenerList<PlaybackListener> listeners = new ListenerList<>();
    private NowPlayingState nowPlaying = new NowPlayingState();
    /**
     * Counts presses since the pending headset runnable was posted; the runnable resets it to
     * zero.
     */
    private AtomicInteger headsetKeyCount = new AtomicInteger();
    private NotificationReceiver notificationReceiver = null;
    private NoisyReceiver noisyReceiver = null;
    /**
     * Runs on the main looper and carries both art-load messages and the delayed headset runnable,
     * so removing its callbacks in release cancels both.
     */
    private AlbumArtHandler albumArtHandler = null;

    /**
     * Each transport override below only logs and then forwards to the matching notify method.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        // Only the headset-hook key is handled here; every other key, including volume keys,
        // reaches super.onMediaButtonEvent.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String action = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null) {
                    int keyCode = keyEvent.getKeyCode();
                    int keyAction = keyEvent.getAction();

                    // The hook press is acted on only at ACTION_DOWN, but true is returned for the
                    // up event as well, so super.onMediaButtonEvent never sees either event.
                    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            if (LogUtil.isEnabled()) {
                                LogUtil.info(logTag, "########## Received Headset Hook Key Down Event ##########");
                            }
                            onHeadsetKeyPressed();
                        }
                        return true;
                    }
                    else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        // Volume keys are only logged and then fall through to the default
                        // handling below.
                        if (LogUtil.isEnabled()) {
                            LogUtil.info(logTag, "########## Received Volume Up Media Key Event ##########");
                        }
                    }
                    else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        if (LogUtil.isEnabled()) {
                            LogUtil.info(logTag, "########## Received Volume Down Media Key Event ##########");
                        }
                    }
                }
            }

            // The default handler maps play, pause, next and similar keys onto the callbacks
            // below.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPause() {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onPause ##########");
            }

            notifyPause();
        }

        @Override
        public void onPlay() {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onPlay ##########");
            }

            notifyPlay();
        }

        @Override
        public void onSeekTo(long position) {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onSeekTo ##########");
            }

            seekTo(position);
        }

        @Override
        public void onSkipToNext() {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onSkipToNext ##########");
            }

            notifyNext();
        }

        @Override
        public void onSkipToPrevious() {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onSkipToPrevious ##########");
            }

            notifyPrevious();
        }

        @Override
        public void onStop() {
            if (LogUtil.isEnabled()) {
                LogUtil.info(logTag, "########## MediaSessionCallback - onStop ##########");
            }

            notifyStop();
        }
    };

    private void loadDefaultAlbumArt(final int defaultResId) {
        loadDefaultArt(defaultResId, true);
    }

    /**
     * Resource ids of zero or below skip Glide and apply null art, which clears the image if that
     * id is still current. A Glide load failure also applies null. Only an exception thrown while
     * building the request is retried, and it is retried once with attempReload false, so the
     * retry cannot recurse again.
     */
    @SuppressWarnings("unchecked")
    private void loadDefaultArt(final int artResId, final boolean attempReload) {
        if (artResId > 0) {
            try {
                Glide.with(getApplicationContext()).load(artResId).
                        asBitmap().
                        skipMemoryCache(true).
                        into(new SimpleTarget(albumArtSize, albumArtSize) {
                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                if (LogUtil.isEnabled()) {
                                    LogUtil.error(logTag, String.format(Locale.US, "********* Glide: onLoadFailed(defaultResId: %d)", artResId));
                                }
                                // pass null
                                onDefaultArtLoaded(null, artResId);
                            }

                            // The raw SimpleTarget type hands over an Object; the request was
                            // built with asBitmap, so the cast holds.
                            @Override
                            public void onResourceReady(Object bitmapObj, GlideAnimation glideAnim) {
                                onBitmapReady((Bitmap) bitmapObj, glideAnim);
                            }

                            public void onBitmapReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnim) {
                                if (LogUtil.isEnabled()) {
                                    LogUtil.error(logTag, String.format(Locale.US, "********* Glide: onResourceReady(defaultResId: %d)", artResId));
                                }
                                onDefaultArtLoaded(bitmap, artResId);
                            }
                        });
            }
            catch (Exception e) {
                e.printStackTrace();
                if (attempReload) {
                    loadDefaultArt(artResId, false);
                }
            }
        }
        else {
            onDefaultArtLoaded(null, artResId);
        }
    }

    /**
     * Drops a result for an id that is no longer current; for example, art for resource 5 that
     * arrives after a track update moved the default to 7 is ignored.
     */
    private void onDefaultArtLoaded(Bitmap bitmap, int defaultResId) {
        if (nowPlaying.applyArtForId(bitmap, defaultResId)) {
            updateMetadata();
        }
    }

    /**
     * Drops a result whose URI no longer matches the current track's art URI, so a slow load for
     * an earlier track cannot overwrite newer art.
     */
    private void onAlbumArtLoaded(Bitmap bitmap, String uri) {
        if (nowPlaying.applyArtForUri(bitmap, uri)) {
            updateMetadata();
        }
    }

    /**
     * Hands the load to the main-looper handler as message 0, with the URI and id in a Bundle. The
     * Glide request therefore starts on the main looper whatever thread delivered the track
     * update.
     */
    private void sendArtMessage(String uri, int defaultResId) {
        Bundle bundle = new Bundle();

        bundle.putString(albumArtUriKey, uri);
        bundle.putInt(defaultAlbumArtIdKey, defaultResId);

        Message m = albumArtHandler.obtainMessage(0);
        m.setData(bundle);

        albumArtHandler.sendMessage(m);
    }

    /**
     * Fails over in two steps: onLoadFailed with attemptReload true retries the same URI once, and
     * the second failure loads the default resource instead. An exception thrown while setting up
     * the request also retries once, but that path does not fall back to the default.
     */
    @SuppressWarnings("unchecked")
    private void loadAlbumArt(@NonNull final String uri, final int defaultResId, final boolean attemptReload) {
        try {
            Glide.with(getApplicationContext()).
                    load(uri).asBitmap().
                    skipMemoryCache(true).
                    into(new SimpleTarget(albumArtSize, albumArtSize) {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            if (LogUtil.isEnabled()) {
                                LogUtil.error(logTag, String.format(Locale.US, "********* Glide: onLoadFailed(albumArtUri: %s)", uri));
                            }

                            if (attemptReload) {
                                // Try again
                                loadAlbumArt(uri, defaultResId, false);
                            }
                            else {
                                // Otherwise load the default art
                                loadDefaultAlbumArt(defaultResId);
                            }
                        }

                        @Override
                        public void onResourceReady(Object bitmapObj, GlideAnimation glideAnim) {
                            onBitmapReady((Bitmap) bitmapObj, glideAnim);
                        }

                        public void onBitmapReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnim) {
                            if (LogUtil.isEnabled()) {
                                LogUtil.error(logTag, String.format(Locale.US, "********* Glide: onResourceReady(albumArtUri: %s)", uri));
                            }
                            onAlbumArtLoaded(bitmap, uri);
                        }
                    });
        }
        catch (Exception e) {
            e.printStackTrace();
            if (attemptReload) {
                loadAlbumArt(uri, defaultResId, false);
            }
        }
    }

    private void loadAlbumArtWithFallback(@NonNull final String albumArtUri, final int defaultResId) {
        loadAlbumArt(albumArtUri, defaultResId, true);
    }

    /**
     * Called from onCreate. The session is created and its token published before the browser
     * service is used. The receiver checks prevent a second registration while a receiver is still
     * held.
     */
    private void initSession() {
        ComponentName receiverComp = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);

        mediaSession = new MediaSessionCompat(this, getClass().getName(), receiverComp, null);
        mediaSession.setCallback(sessionCallback);
        // These flags make the session receive media buttons and transport controls, which reach
        // sessionCallback.
        int flags = (MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setFlags(flags);

        // Media-button broadcasts go to MediaButtonReceiver, which starts this service with the
        // key event; onStartCommand then passes that event to the session.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);

        // From API 31 every PendingIntent has to state its mutability.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        mediaSession.setMediaButtonReceiver(pending);

        // Publishing the token lets MediaBrowserCompat clients connect; onGetRoot decides which
        // clients get a root.
        setSessionToken(mediaSession.getSessionToken());

        notification = new PlayerNotification(getApplicationContext());
        // The main looper is used so that art messages and the headset runnable both run on the UI
        // thread.
        albumArtHandler = new AlbumArtHandler(Looper.getMainLooper());

        if (notificationReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pribenix.akconnect.noti.play");
            intentFilter.addAction("com.pribenix.akconnect.noti.pause");
            intentFilter.addAction("com.pribenix.akconnect.noti.next");
            intentFilter.addAction("com.pribenix.akconnect.noti.prev");

            notificationReceiver = new NotificationReceiver();
            // From API 34 a receiver of the app's own broadcasts must say it is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, intentFilter);
            }
        }

        if (noisyReceiver == null) {
            // The noisy broadcast fires when audio output is about to switch to the speaker, and
            // NoisyReceiver may then pause playback.
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            noisyReceiver = new NoisyReceiver();
            registerReceiver(noisyReceiver, intentFilter);
        }
    }

    /**
     * Publishes art, title and artist from nowPlaying to the session again and redraws the
     * notification. Any exception clears nowPlaying's text, URI and fallback id, so the next
     * onTrackUpdated sees a change and starts a fresh load.
     */
    private void updateMetadata() {
        try {
            if (mediaSession != null) {
                MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();

                // getAlbumArt returns null for a missing or recycled bitmap, so a recycled bitmap
                // is not passed here.
                metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, nowPlaying.getAlbumArt());
                metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, nowPlaying.getTitle());
                metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, nowPlaying.getArtist());

                mediaSession.setMetadata(metaBuilder.build());
            }

            if (notification != null) {
                notification.showNotification(nowPlaying);
            }
        }
        catch (Exception e) {
            // Reset the track data after a failed update
            e.printStackTrace();
            nowPlaying.clear();
        }
    }

    /**
     * Each block runs only while its field is set and nulls the field afterwards, so repeated
     * calls from the binder, onTaskRemoved and onDestroy skip work already done.
     */
    void release() {
        if (notification != null) {
            notification.cancelNotification();
            notification = null;
        }

        if (mediaSession != null) {
            PlaybackStateCompat.Builder playBuilder = new PlaybackStateCompat.Builder();

            // The session is left showing a stopped state with no metadata before it is
            // deactivated and released.
            playBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);
            mediaSession.setPlaybackState(playBuilder.build());
            mediaSession.setActive(false);

            mediaSession.setMetadata(null);

            mediaSession.release();

            mediaSession = null;
        }

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }

        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }

        // Cancels pending art loads and any headset runnable still waiting out its 500 ms window;
        // the handler itself is kept.
        albumArtHandler.removeCallbacksAndMessages(null);
    }

    void seekTo(long position) {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onSeekTo(position);
        }
    }

    /**
     * An art load starts only when NowPlayingState reports a changed title, artist, art URI or
     * fallback id. Metadata is published when the art arrives, not here.
     */
    void onTrackUpdated(TrackInfo trackInfo, int defaultResId) {
        if (nowPlaying.updateFromTrackInfo(trackInfo, defaultResId)) {
            sendArtMessage(nowPlaying.getAlbumArtUri(), defaultResId);
        }
    }

    /**
     * Acts only when the playing flag flips. While paused, the state offers PLAY_PAUSE, SEEK_TO,
     * PLAY, SKIP_TO_NEXT and SKIP_TO_PREVIOUS; while playing, PAUSE replaces PLAY. Position is
     * reported as unknown at speed 0.
     */
    void onPlaybackStateChanged(PlaybackInfo info) {
        if (nowPlaying.updatePlaying(info)) {
            if (mediaSession != null) {
                boolean playing = nowPlaying.isPlaying();

                PlaybackStateCompat.Builder playBuilder = new PlaybackStateCompat.Builder();
                int newPlayState = PlaybackStateCompat.STATE_PAUSED;
                long playActions = PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

                if (playing) {
                    newPlayState = PlaybackStateCompat.STATE_PLAYING;
                    playActions |= PlaybackStateCompat.ACTION_PAUSE;
                    playActions &= ~(PlaybackStateCompat.ACTION_PLAY);
                }

                playBuilder.setActions(playActions);
                playBuilder.setState(newPlayState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);

                mediaSession.setPlaybackState(playBuilder.build());

                // The session becomes active on play and stays active while paused; only release
                // makes it inactive.
                if (playing) {
                    mediaSession.setActive(true);
                }
            }

            if (notification != null) {
                notification.showNotification(nowPlaying);
            }
        }
    }

    /**
     * A renderer change redraws only the notification; the session metadata is not touched.
     */
    void onCurrentTrackChanged(Renderer track) {
        if (nowPlaying.updateTrack(track)) {
            if (notification != null) {
                notification.showNotification(nowPlaying);
            }
        }
    }

    void addListener(PlaybackListener listener) {
        listeners.addItem(listener);
    }

    /**
     * Groups quick presses into one action. The first press posts a runnable for 500 ms later, and
     * later presses only raise the count. The runnable reads the count and resets it; one press
     * toggles play or pause based on nowPlaying, and two or more skip to the next track. Example:
     * presses at 0 ms and 300 ms give a count of 2 at 500 ms, so notifyNext fires once.
     */
    void onHeadsetKeyPressed() {
        int count = headsetKeyCount.addAndGet(1);

        // Only the press that moves the count from 0 to 1 schedules the runnable; a press after
        // the reset starts a new window.
        if (count == 1) {
            albumArtHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int keyCount = headsetKeyCount.getAndSet(0);
                    if (LogUtil.isEnabled()) {
                        LogUtil.warn(logTag, "==========> Continuous Headset Key Count: " + keyCount);
                    }
                    if (keyCount == 1) {
                        if (nowPlaying.isPlaying()) {
                            notifyPause();
                        }
                        else {
                            notifyPlay();
                        }
                    }
                    else {
                        notifyNext();
                    }
                }
            }, headsetKeyDelayMs);
        }

        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "==========> Current Headset Key Count: " + count);
        }
    }

    void removeListener(PlaybackListener listener) {
        listeners.removeItem(listener);
    }

    /**
     * Each notify method passes one command to every listener that getItems returns.
     */
    void notifyPlay() {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onPlay();
        }
    }

    void notifyPause() {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onPause();
        }
    }

    void notifyStop() {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onStop();
        }
    }

    void notifyNext() {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onNext();
        }
    }

    void notifyPrevious() {
        for (PlaybackListener listener : listeners.getItems()) {
            listener.onPrevious();
        }
    }

    /**
     * Browser clients that bind with SERVICE_INTERFACE get the MediaBrowserServiceCompat binder.
     * Any other intent gets the single LocalBinder, whose MediaControl calls run directly on this
     * service.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "****** onBind MediaControlService ******");
        }

        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }

        if (binder == null) {
            binder = new LocalBinder();
        }

        return binder;
    }

    /**
     * super.onCreate runs first, and then initSession builds the session, the notification, the
     * handler and the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "****** onCreate MediaControlService ******");
        }

        initSession();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // For MediaBrowserCompat clients...
        result.sendResult(null);
    }

    /**
     * After release the session is null and incoming key intents are ignored. START_NOT_STICKY
     * keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "****** onStartCommand MediaControlService ******");
        }

        if (mediaSession != null) {
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * Removing the app's task tears the session down immediately, and a later onDestroy then finds
     * the fields already null.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        release();
    }

    /**
     * Each MediaControl method forwards straight to the service, on the caller's thread.
     */
    private class LocalBinder extends Binder implements MediaControl {
        @Override
        public void release() {
            MediaControlService.this.release();
        }

        @Override
        public void onTrackUpdated(TrackInfo trackInfo, int defaultResId) {
            MediaControlService.this.onTrackUpdated(trackInfo, defaultResId);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackInfo info) {
            MediaControlService.this.onPlaybackStateChanged(info);
        }

        @Override
        public void onCurrentTrackChanged(Renderer track) {
            MediaControlService.this.onCurrentTrackChanged(track);
        }

        @Override
        public void addListener(PlaybackListener listener) {
            MediaControlService.this.addListener(listener);
        }

        @Override
        public void removeListener(PlaybackListener listener) {
            MediaControlService.this.removeListener(listener);
        }
    }

    /**
     * Registered only for the four notification actions, each of which is mapped to its notify
     * method.
     */
    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pribenix.akconnect.noti.play".equals(action)) {
                notifyPlay();
            }
            else if ("com.pribenix.akconnect.noti.pause".equals(action)) {
                notifyPause();
            }
            else if ("com.pribenix.akconnect.noti.next".equals(action)) {
                notifyNext();
            }
            else if ("com.pribenix.akconnect.noti.prev".equals(action)) {
                notifyPrevious();
            }
        }
    }

    /**
     * Pauses only when a renderer is set, reports itself active, and playback is currently
     * playing; otherwise nothing is sent.
     */
    private class NoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Renderer track = nowPlaying.getTrack();
                boolean playing = nowPlaying.isPlaying();

                if (track != null && track.isActive() && playing) {
                    notifyPause();
                }
            }
        }
    }

    private class AlbumArtHandler extends Handler {
        AlbumArtHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 0 is the only kind handled. A missing bundle leaves the URI null and the id 0,
         * so loadDefaultArt ends by applying null art.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    String albumArtUri = null;
                    int defaultResId = 0;

                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        albumArtUri = bundle.getString(albumArtUriKey);
                        defaultResId = bundle.getInt(defaultAlbumArtIdKey);
                    }

                    // A null or empty URI goes straight to the default resource; any other URI is
                    // tried first, with the default as fallback.
                    if (albumArtUri == null || albumArtUri.isEmpty()) {
                        loadDefaultAlbumArt(defaultResId);
                    }
                    else {
                        loadAlbumArtWithFallback(albumArtUri, defaultResId);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
