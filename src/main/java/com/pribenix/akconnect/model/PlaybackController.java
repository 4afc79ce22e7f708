/*
 * Keeps one Renderer as the playback target, caches its track, position, play state, volume and
 * mute in fields guarded by this object's monitor, and posts every change to six listener lists on
 * a main-looper Handler. Renderer events come in through rendererListener, which drops anything
 * from a renderer that is no longer current, and refreshRendererState asks for the same values
 * once when a renderer is chosen. Commands ask the PlaybackQueue for an item and hand it to
 * startItem, which for a TIDAL TrackItem first resolves a proxied stream URL, and then sendMedia
 * sets the media and plays it. updateState spots a track ending on its own and advances the queue,
 * using the starting and stopRequested flags to ignore the STOPPED that a start or a user stop
 * produces. MediaControlService is bound from setCurrentRenderer and released in stop; its
 * commands come back through mediaCommands.
 */
package com.pribenix.akconnect.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.Device2;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.RendererListener;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.error.ErrorCode;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media.MediaControl;
import com.pribenix.akconnect.model.media.MediaControlService;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.streaming.proxy.HttpProxy;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.akconnect.util.ListenerList;

import java.util.List;

/**
 * Playback over the current Renderer: owns the PlaybackQueue, starts its items on the renderer,
 * follows the renderer's events and hands them on to the screens' listeners and to
 * MediaControlService (notification and media session), whose commands come back here. Listener
 * callbacks run on the main thread.
 */
public class PlaybackController {

    /**
     * The track being played changed.
     */
    public interface PlaybackListener {
        default void onTrackChanged(TrackInfo trackInfo) {}
        default void onPlaybackEvent(TrackInfo playingTrack) {}
    }

    /**
     * Position within the track, reported repeatedly while it plays.
     */
    public interface RepeatListener {
        default void onTimeChanged(TimeInfo timeInfo) {}
    }

    /**
     * Position within the track, for the player screen.
     */
    public interface TrackListener {
        void onTimeInfoChanged(TimeInfo timeInfo);
    }

    /**
     * The renderer's play state changed.
     */
    public interface PlayerStateListener {
        default void onTransportInfoChanged(PlaybackInfo playbackInfo) {}
        default void onPlayerStatusChanged(PlaybackInfo playbackInfo) {}
        default void onPlaybackStateChanged(PlaybackInfo playbackInfo) {}
    }

    /**
     * The renderer's volume or mute changed.
     */
    public interface TransportListener {
        void onVolumeChanged(int volume);
        default void onMuteChanged(boolean muted) {}
    }

    /**
     * Another queue item became current; null when none is.
     */
    public interface QueueListener {
        void onNowPlayingChanged(@Nullable IndexedMediaItem item);
    }

    /**
     * Delay between position queries; timeUpdater reposts itself at this interval for as long as
     * isPlaying() holds when it runs.
     */
    private static final long timeUpdateIntervalMs = 1000;

    private final Context context;
    private final Handler handler;
    private final PlaybackQueue queue;

    private final ListenerList<PlaybackListener> playbackListeners = new ListenerList<>();
    private final ListenerList<RepeatListener> repeatListeners = new ListenerList<>();
    private final ListenerList<TrackListener> trackListeners = new ListenerList<>();
    private final ListenerList<PlayerStateListener> playerStateListeners = new ListenerList<>();
    private final ListenerList<TransportListener> transportListeners = new ListenerList<>();
    private final ListenerList<QueueListener> queueListeners = new ListenerList<>();

    /**
     * Compared by identity in every asynchronous callback, so results from a renderer that has
     * since been replaced are dropped.
     */
    private Renderer renderer = null;
    /**
     * The cached values below are null until the current renderer reports them, and they go back
     * to null when the renderer changes.
     */
    private TrackInfo trackInfo = null;
    private TimeInfo timeInfo = null;
    private PlaybackInfo playbackInfo = null;
    private Integer volume = null;
    private Boolean muted = null;

    /**
     * Set while a track is being started, so the STOPPED the renderer reports on the way is not
     * taken for the end of the track.
     */
    private boolean starting = false;
    /**
     * Set by a user stop, so the STOPPED that follows does not move on to the next item.
     */
    private boolean stopRequested = false;
    /**
     * The pending stream URL lookup for a TIDAL track; it is cancelled when another item starts
     * and in stop, so a late answer cannot replace the newer item.
     */
    private Cancellable streamRequest = null;

    private MediaControl mediaControl = null;
    /**
     * True only after bindService returned true; stop checks it before calling unbindService.
     */
    private boolean serviceBound = false;

    /**
     * Forwards the queue's changes to the QueueListeners as the queue's current item.
     */
    private final PlaybackQueue.PlaybackListener queueListener = new PlaybackQueue.PlaybackListener() {
        @Override
        public void onQueueChanged() {
            notifyNowPlaying(queue.getCurrentItem());
        }

        @Override
        public void onCurrentItemChanged(@NonNull IndexedMediaItem oldItem, IndexedMediaItem newItem) {
            notifyNowPlaying(newItem);
        }
    };

    private final RendererListener rendererListener = new RendererListener() {
        @Override
        public void onTrackChanged(Renderer source, TrackInfo track) {
            // Events from a renderer that was swapped out, and null tracks, leave the cache
            // untouched.
            if (source != renderer || track == null) {
                return;
            }
            updateTrack(track);
        }

        @Override
        public void onVolumeChanged(Renderer source, int value) {
            if (source != renderer) {
                return;
            }
            updateVolume(value);
        }

        @Override
        public void onMuteChanged(Renderer source, boolean mute) {
            if (source != renderer) {
                return;
            }
            updateMute(mute);
        }

        @Override
        public void onStateChanged(Renderer source, PlaybackInfo state) {
            if (source != renderer || state == null) {
                return;
            }
            updateState(state);
        }
    };

    /**
     * Commands from the notification, the media session and the headset.
     */
    private final com.pribenix.akconnect.model.media.PlaybackListener mediaCommands =
            new com.pribenix.akconnect.model.media.PlaybackListener() {
        @Override
        public void onPlay() {
            // A paused track resumes where it stopped; in any other state play() starts the
            // current queue item again through startItem.
            PlaybackInfo info = getPlaybackInfo();
            if (info != null && info.getState() == PlayState.PAUSED_PLAYBACK) {
                resume();
            } else {
                play();
            }
        }

        @Override
        public void onSeekTo(long seekValue) {
            seek(seekValue);
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            Renderer r = getRenderer();
            if (r != null) {
                // Set before the stop is sent, so the STOPPED that comes back does not move the
                // queue to the next item.
                stopRequested = true;
                r.stop(errorCallback, null);
            }
        }

        @Override
        public void onNext() {
            playNext();
        }

        @Override
        public void onPrevious() {
            playPrevious();
        }
    };

    private final ServiceConnection mediaConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binders of any other type are ignored and mediaControl stays null.
            if (!(service instanceof MediaControl)) {
                return;
            }
            MediaControl control = (MediaControl) service;
            synchronized (PlaybackController.this) {
                mediaControl = control;
            }
            control.addListener(mediaCommands);
            // Pushes the state cached so far, because renderer events that arrived before the
            // service connected were never passed to it.
            control.onCurrentTrackChanged(getRenderer());
            control.onTrackUpdated(getTrackInfo(), getDefaultAlbumArt());
            control.onPlaybackStateChanged(getPlaybackInfo());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (PlaybackController.this) {
                mediaControl = null;
            }
        }
    };

    /**
     * A renderer command that fails publishes the renderer error (3).
     */
    private final Callback2<Void> errorCallback = new Callback2<Void>() {
        @Override
        public void onSuccess(Cancellable<Void> request, Void result, Object userData) {
        }

        @Override
        public void onError(Cancellable<Void> request, ApiError error, Object userData) {
            // Callback2 reports "finished" as onError with a null error.
            if (error != null) {
                synchronized (PlaybackController.this) {
                    // Clears starting, so a start that failed does not keep hiding a later PLAYING
                    // to STOPPED change from updateState.
                    starting = false;
                }
                StatusNotifier.getInstance().publishWithValue(3, ErrorCode.ERROR_OCCURRED.getCode());
            }
        }
    };

    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            final Renderer r = getRenderer();
            // The chain ends here when playback is not PLAYING; updateState posts it again when
            // PLAYING is reported.
            if (r == null || !isPlaying()) {
                return;
            }
            r.getTimeInfo(new Callback2<TimeInfo>() {
                @Override
                public void onSuccess(Cancellable<TimeInfo> request, TimeInfo result, Object userData) {
                    // A reply that arrives after the renderer was changed is discarded.
                    if (r == getRenderer() && result != null) {
                        updateTime(result);
                    }
                }

                @Override
                public void onError(Cancellable<TimeInfo> request, ApiError error, Object userData) {
                }
            }, null);
            // Reposts right after the query is sent rather than on its reply, so a slow or failed
            // reply does not stop the updates; ten seconds of playing issue about ten queries.
            handler.postDelayed(this, timeUpdateIntervalMs);
        }
    };

    PlaybackController(Context context) {
        this.context = context;
        // Every listener notification is posted to this handler, so callbacks run on the main
        // thread whichever thread the renderer reports on.
        this.handler = new Handler(Looper.getMainLooper());
        // The queue reports its changes through queueListener, which turns them into
        // notifyNowPlaying calls.
        this.queue = new PlaybackQueue(context, queueListener);
    }

    //region Called by AkConnectManager
    /**
     * lost is true when the server left or disconnected: its tracks in the queue become
     * unplayable, and playable again when it comes back.
     */
    void updateServerState(Server2 server, boolean lost) {
        // A null server is ignored.
        if (server != null) {
            queue.updateDeviceAsync(server, lost);
        }
    }

    void updateDeviceState(BaseDevice device, boolean lost) {
        updateServerState(device, lost);
    }

    /**
     * Follows the given renderer from now on and reads its volume, track and state. The first call
     * binds MediaControlService.
     */
    void setCurrentRenderer(Renderer newRenderer) {
        Renderer old;
        synchronized (this) {
            old = renderer;
            // Choosing the renderer that is already current keeps its cache and listener; only the
            // service binding is made sure of, which matters after stop has unbound it.
            if (old == newRenderer) {
                bindMediaControl();
                return;
            }
            renderer = newRenderer;
            // The cached values belong to the old renderer; the getters return null until
            // refreshRendererState or events fill them in again.
            trackInfo = null;
            timeInfo = null;
            playbackInfo = null;
            volume = null;
            muted = null;
            starting = false;
        }

        // Polling stops until the new renderer reports PLAYING.
        handler.removeCallbacks(timeUpdater);

        // Following a renderer means connecting to it (a remote one subscribes to its events).
        if (old != null) {
            // The listener is removed before disconnecting, so no further events from the old
            // renderer reach this object.
            old.removeListener(rendererListener);
            old.disconnect();
        }

        bindMediaControl();

        // The service hears of the new renderer (or null) straight away if it is already
        // connected; otherwise onServiceConnected sends it later.
        MediaControl control = getMediaControl();
        if (control != null) {
            control.onCurrentTrackChanged(newRenderer);
        }

        if (newRenderer != null) {
            newRenderer.addListener(rendererListener);
            newRenderer.connect();
            refreshRendererState(newRenderer);
        }

        // Posts a null track and state so the screens drop what they showed for the old renderer.
        notifyTrack(null);
        notifyState(null);
    }

    /**
     * Lets go of the renderer, the notification and the media session.
     */
    void stop() {
        Renderer old;
        MediaControl control;
        Cancellable request;
        // Fields are taken and cleared under the lock, and the renderer, request and service are
        // shut down after it is released.
        synchronized (this) {
            old = renderer;
            renderer = null;
            control = mediaControl;
            mediaControl = null;
            request = streamRequest;
            streamRequest = null;
            starting = false;
        }

        handler.removeCallbacks(timeUpdater);

        // Cancels a pending stream lookup so its answer cannot start an item on no renderer.
        if (request != null) {
            request.cancel();
        }

        if (old != null) {
            old.removeListener(rendererListener);
            old.disconnect();
        }

        if (control != null) {
            control.removeListener(mediaCommands);
            control.release();
        }

        // unbindService throws IllegalArgumentException when the connection is not registered; it
        // is caught and printed instead of propagating.
        if (serviceBound) {
            serviceBound = false;
            try {
                context.unbindService(mediaConnection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region Playback commands
    /**
     * Resumes a paused track, or starts the queue's current item. With none, the next one starts
     * as on a skip, since repeat ONE has no item to repeat.
     */
    public void play() {
        // The current item is sent to the renderer again from its start; pausing and resuming go
        // through pause() and resume().
        IndexedMediaItem current = queue.getCurrentItem();
        if (current == null) {
            current = queue.nextItem(true);
        }
        if (current != null) {
            startItem(current);
        }
    }

    /**
     * Makes the queue this single item and plays it.
     */
    public void play(MediaItem item) {
        if (item == null) {
            return;
        }
        // Delegates to the list form with the item as its only element and the one to play.
        play(java.util.Collections.singletonList(item), item);
    }

    /**
     * Makes the queue the given list and plays item (or the first playable one).
     */
    public void play(List<MediaItem> items, MediaItem item) {
        queue.setItems(items, item);
        // Listeners learn the new current item before starting begins; it is null when nothing in
        // the list could be chosen.
        notifyNowPlaying(queue.getCurrentItem());

        IndexedMediaItem current = queue.getCurrentItem();
        if (current != null) {
            startItem(current);
        }
    }

    public void playItem(IndexedMediaItem item) {
        // An item whose isSearchable() is false is ignored, so picking it neither moves the queue
        // nor interrupts playback.
        if (item == null || !item.getItem().isSearchable()) {
            return;
        }
        queue.setCurrentItem(item);
        IndexedMediaItem current = queue.getCurrentItem();
        notifyNowPlaying(current);
        if (current != null) {
            startItem(current);
        }
    }

    public void playNext() {
        // Passes true, as a user skip does; the automatic advance in updateState passes false.
        IndexedMediaItem next = queue.nextItem(true);
        // Listeners are told the current item even when there is no next one, so they see where
        // the queue stands.
        notifyNowPlaying(queue.getCurrentItem());
        if (next != null) {
            startItem(next);
        }
    }

    public void playPrevious() {
        IndexedMediaItem previous = queue.getPreviousItem();
        notifyNowPlaying(queue.getCurrentItem());
        if (previous != null) {
            startItem(previous);
        }
    }

    public void resume() {
        Renderer r = getRenderer();
        if (r != null) {
            // Cleared so that the track ending after a resume moves the queue on.
            stopRequested = false;
            r.play(errorCallback, null);
        }
    }

    public void pause() {
        Renderer r = getRenderer();
        if (r != null) {
            r.pause(errorCallback, null);
        }
    }

    /**
     * position is in milliseconds.
     */
    public void seek(long position) {
        Renderer r = getRenderer();
        if (r != null) {
            r.seek(position, errorCallback, null);
        }
    }

    /**
     * The value is passed unchecked; getVolumeRange gives the renderer's range, and the cached
     * volume changes only when the renderer reports it.
     */
    public void setVolume(int value) {
        Renderer r = getRenderer();
        if (r != null) {
            // The phone's player refuses the volume it already has (at the bounds): no alert.
            r.setVolume(value, null, null);
        }
    }

    public void setShuffle(boolean shuffle) {
        queue.setShuffle(shuffle);
    }

    public void setRepeatMode(RepeatMode mode) {
        queue.setRepeatMode(mode);
    }
    //endregion

    //region Queue
    /**
     * Adds copies of items at the placement. Returns false when nothing was added.
     */
    public boolean addToPlayQueue(List<MediaItem> items, Placement placement) {
        // addItems returns the first item it added, or null when none was added.
        IndexedMediaItem first = queue.addItems(items, placement);
        if (first == null) {
            return false;
        }
        notifyNowPlaying(queue.getCurrentItem());
        return true;
    }

    public void removeItemsAsync(final List<IndexedMediaItem> items, final TaskListener<Void> l) {
        // Wraps the caller's listener so QueueListeners see the current item after removal;
        // cancellation and errors are passed through unchanged.
        queue.removeItemsAsync(items, new TaskListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifyNowPlaying(queue.getCurrentItem());
                if (l != null) {
                    l.onSuccess(result);
                }
            }

            @Override
            public void onCancelled() {
                if (l != null) {
                    l.onCancelled();
                }
            }

            @Override
            public void onError(Exception e) {
                if (l != null) {
                    l.onError(e);
                }
            }
        });
    }

    public PlaybackQueue getQueue() {
        return queue;
    }
    //endregion

    //region State
    public synchronized Renderer getRenderer() {
        return renderer;
    }

    public synchronized TrackInfo getTrackInfo() {
        return trackInfo;
    }

    public synchronized TimeInfo getTimeInfo() {
        return timeInfo;
    }

    public synchronized PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    public synchronized Integer getVolume() {
        return volume;
    }

    public synchronized Boolean getMuted() {
        return muted;
    }

    /**
     * Null while no renderer is set.
     */
    public ValueRange getVolumeRange() {
        Renderer r = getRenderer();
        return r != null ? r.getVolumeRange() : null;
    }

    /**
     * Reads the cached state, so it is false before the renderer has reported one.
     */
    public synchronized boolean isPlaying() {
        return playbackInfo != null && playbackInfo.getState() == PlayState.PLAYING;
    }

    public boolean isShuffle() {
        return queue.isShuffle();
    }

    public RepeatMode getRepeatMode() {
        return queue.getRepeatMode();
    }

    /**
     * Drawable shown when a track has no art of its own.
     */
    public int getDefaultAlbumArt() {
        return R.drawable.list_audio_icon;
    }
    //endregion

    //region Listeners
    public void addPlaybackListener(PlaybackListener l) { playbackListeners.addItem(l); }
    public void removePlaybackListener(PlaybackListener l) { playbackListeners.removeItem(l); }
    public void addRepeatListener(RepeatListener l) { repeatListeners.addItem(l); }
    public void removeRepeatListener(RepeatListener l) { repeatListeners.removeItem(l); }
    public void addTrackListener(TrackListener l) { trackListeners.addItem(l); }
    public void removeTrackListener(TrackListener l) { trackListeners.removeItem(l); }
    public void addPlayerStateListener(PlayerStateListener l) { playerStateListeners.addItem(l); }
    public void removePlayerStateListener(PlayerStateListener l) { playerStateListeners.removeItem(l); }
    public void addTransportListener(TransportListener l) { transportListeners.addItem(l); }
    public void removeTransportListener(TransportListener l) { transportListeners.removeItem(l); }
    public void addQueueListener(QueueListener l) { queueListeners.addItem(l); }
    public void removeQueueListener(QueueListener l) { queueListeners.removeItem(l); }
    //endregion

    private synchronized MediaControl getMediaControl() {
        return mediaControl;
    }

    private void bindMediaControl() {
        if (!serviceBound) {
            // A failed bind leaves serviceBound false, so the next call tries again.
            serviceBound = context.bindService(new Intent(context, MediaControlService.class),
                    mediaConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void refreshRendererState(final Renderer r) {
        // Four independent queries whose replies may come back in any order; each checks that r is
        // still current, and an error leaves that cached value null.
        r.getVolume(new Callback2<Integer>() {
            @Override
            public void onSuccess(Cancellable<Integer> request, Integer result, Object userData) {
                if (r == getRenderer() && result != null) {
                    updateVolume(result);
                }
            }

            @Override
            public void onError(Cancellable<Integer> request, ApiError error, Object userData) {
            }
        }, null);
        r.isMuted(new Callback2<Boolean>() {
            @Override
            public void onSuccess(Cancellable<Boolean> request, Boolean result, Object userData) {
                if (r == getRenderer() && result != null) {
                    updateMute(result);
                }
            }

            @Override
            public void onError(Cancellable<Boolean> request, ApiError error, Object userData) {
            }
        }, null);
        r.getTrackInfo(new Callback2<TrackInfo>() {
            @Override
            public void onSuccess(Cancellable<TrackInfo> request, TrackInfo result, Object userData) {
                if (r == getRenderer() && result != null) {
                    updateTrack(result);
                }
            }

            @Override
            public void onError(Cancellable<TrackInfo> request, ApiError error, Object userData) {
            }
        }, null);
        r.getPlaybackInfo(new Callback2<PlaybackInfo>() {
            @Override
            public void onSuccess(Cancellable<PlaybackInfo> request, PlaybackInfo result, Object userData) {
                if (r == getRenderer() && result != null) {
                    updateState(result);
                }
            }

            @Override
            public void onError(Cancellable<PlaybackInfo> request, ApiError error, Object userData) {
            }
        }, null);
    }

    /**
     * A TIDAL track is first resolved to its stream URL, which reaches the renderer through the
     * local proxy; a failure there publishes the stream error (4) naming the track.
     */
    private void startItem(@NonNull IndexedMediaItem indexed) {
        // Without a renderer nothing is sent, though the queue may already have moved to this
        // item.
        final Renderer r = getRenderer();
        if (r == null) {
            return;
        }

        final MediaItem item = indexed.getItem();
        Cancellable old;
        synchronized (this) {
            // starting hides the STOPPED reports that occur while the new media is set;
            // stopRequested is cleared so this track's end advances the queue.
            starting = true;
            stopRequested = false;
            old = streamRequest;
            streamRequest = null;
        }
        if (old != null) {
            old.cancel();
        }

        // A placeholder carrying the item's title and the item as detail is shown at once;
        // updateTrack keeps that detail when the renderer later reports the track without one.
        TrackInfo pending = new TrackInfo();
        pending.setTitle(item.getTitle());
        pending.setDetail(item);
        updateTrack(pending);

        if (item instanceof TrackItem) {
            ServiceController controller = AkConnectManager.getInstance();
            // With no manager or no TIDAL device of type BaseDevice, the track cannot be resolved
            // and the stream error is published.
            Device2 device = controller != null ? controller.findDevice(DeviceType.TIDAL) : null;
            if (!(device instanceof BaseDevice)) {
                streamFailed(item.getTitle());
                return;
            }
            Cancellable request = ((BaseDevice) device).getStreamInfo(item, new Callback2<StreamInfo>() {
                @Override
                public void onSuccess(Cancellable<StreamInfo> request, StreamInfo result, Object userData) {
                    String url = null;
                    // A result without a URL, or a proxy that returns null, both end in
                    // streamFailed.
                    if (result != null && result.getUrl() != null) {
                        // The proxy path takes the TIDAL track id.
                        url = HttpProxy.getInstance().createProxyUrl(DeviceType.TIDAL.getName(),
                                ((TrackItem) item).getTrackId(), result.getExtension(), result.getUrl(), true);
                    }
                    if (url == null) {
                        streamFailed(item.getTitle());
                        return;
                    }
                    // The renderers read the resource URL and its media type from these.
                    item.setResourceUri(url);
                    // The item is changed in place, so a later start of the same item uses this
                    // URL until it is resolved again.
                    item.setMimeType(result.getMimeType());
                    // If the renderer changed meanwhile, the URL is stored on the item but nothing
                    // is sent.
                    if (r == getRenderer()) {
                        sendMedia(r, item);
                    }
                }

                @Override
                public void onError(Cancellable<StreamInfo> request, ApiError error, Object userData) {
                    // A null error is the "finished" report and needs nothing here.
                    if (error != null) {
                        streamFailed(item.getTitle());
                    }
                }
            });
            // A null request means the lookup could not be started, so the failure is published at
            // once.
            if (request == null) {
                streamFailed(item.getTitle());
                return;
            }
            // Kept so that startItem or stop can cancel it.
            synchronized (this) {
                streamRequest = request;
            }
        } else {
            sendMedia(r, item);
        }
    }

    private void streamFailed(String extra) {
        synchronized (this) {
            // Clears starting so the next STOPPED after a failed start counts as a track end
            // again.
            starting = false;
            streamRequest = null;
        }
        // The item title goes out as the extra so the message can name the track.
        StatusNotifier.getInstance().publishWithExtra(4, 0, extra);
    }

    /**
     * Play follows once setting the media has finished: the "finished" onError with a null error,
     * which every renderer sends (a remote one sends nothing else).
     */
    private void sendMedia(final Renderer r, MediaItem item) {
        r.setMedia(item, new Callback2<Void>() {
            @Override
            public void onSuccess(Cancellable<Void> request, Void result, Object userData) {
            }

            @Override
            public void onError(Cancellable<Void> request, ApiError error, Object userData) {
                // A real error goes through errorCallback, which clears starting and publishes the
                // renderer error.
                if (error != null) {
                    errorCallback.onError(null, error, userData);
                } else if (r == getRenderer()) {
                    // Play is sent only if r is still the current renderer when setting the media
                    // finishes.
                    r.play(errorCallback, null);
                }
            }
        }, null);
    }

    private void updateTrack(@NonNull TrackInfo track) {
        // The given TrackInfo is not stored; a new one built from it is cached and passed on.
        TrackInfo copy = new TrackInfo(track);
        synchronized (this) {
            // A renderer that reports only a title keeps the detail of the item it was given.
            if (copy.getDetail() == null && trackInfo != null) {
                copy.setDetail(trackInfo.getDetail());
            }
            trackInfo = copy;
        }
        MediaControl control = getMediaControl();
        if (control != null) {
            control.onTrackUpdated(copy, getDefaultAlbumArt());
        }
        notifyTrack(copy);
    }

    private void updateTime(@NonNull TimeInfo time) {
        // The cached value is set at once, and the listeners are told later on the main thread,
        // TrackListeners before RepeatListeners.
        final TimeInfo copy = new TimeInfo(time);
        synchronized (this) {
            timeInfo = copy;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener l : trackListeners.getItems()) {
                    l.onTimeInfoChanged(copy);
                }
                for (RepeatListener l : repeatListeners.getItems()) {
                    l.onTimeChanged(copy);
                }
            }
        });
    }

    private void updateVolume(final int value) {
        synchronized (this) {
            volume = value;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TransportListener l : transportListeners.getItems()) {
                    l.onVolumeChanged(value);
                }
            }
        });
    }

    private void updateMute(final boolean mute) {
        synchronized (this) {
            muted = mute;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TransportListener l : transportListeners.getItems()) {
                    l.onMuteChanged(mute);
                }
            }
        });
    }

    /**
     * A track that stops on its own moves the queue on (following repeat and shuffle). A status
     * other than OK is a renderer error (3).
     */
    private void updateState(@NonNull PlaybackInfo state) {
        // Example: PLAYING then STOPPED with starting and stopRequested both false gives ended =
        // true; while startItem runs, starting is true, so a STOPPED on the way gives false until
        // PLAYING clears the flag; after a user stop, stopRequested makes the next STOPPED give
        // false and is then cleared.
        PlaybackInfo copy = new PlaybackInfo(state);
        boolean ended;
        synchronized (this) {
            PlayState oldState = (playbackInfo != null) ? playbackInfo.getState() : null;
            PlayState newState = copy.getState();
            if (newState == PlayState.PLAYING) {
                starting = false;
            }
            ended = !starting && !stopRequested && oldState == PlayState.PLAYING
                    && newState == PlayState.STOPPED;
            // Clearing on any STOPPED means one user stop hides exactly one STOPPED report.
            if (newState == PlayState.STOPPED) {
                stopRequested = false;
            }
            playbackInfo = copy;
        }

        ErrorCode status = copy.getStatus();
        // A non-OK status is published with every report that carries it, even when the play state
        // did not change.
        if (status != null && status != ErrorCode.OK) {
            StatusNotifier.getInstance().publishWithValue(3, status.getCode());
        }

        MediaControl control = getMediaControl();
        if (control != null) {
            control.onPlaybackStateChanged(copy);
        }

        // Pending updater runs are removed before posting a new one, so repeated PLAYING reports
        // do not leave several runs waiting in the handler.
        handler.removeCallbacks(timeUpdater);
        if (copy.getState() == PlayState.PLAYING) {
            handler.post(timeUpdater);
        }

        notifyState(copy);

        if (ended) {
            // Passes false for an automatic advance; a null result means the queue has ended, so
            // nothing starts but listeners still get the current item.
            IndexedMediaItem next = queue.nextItem(false);
            notifyNowPlaying(queue.getCurrentItem());
            if (next != null) {
                startItem(next);
            }
        }
    }

    private void notifyTrack(final TrackInfo track) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener gets both callbacks with the same TrackInfo, which is null when
                // the renderer was changed.
                for (PlaybackListener l : playbackListeners.getItems()) {
                    l.onTrackChanged(track);
                    l.onPlaybackEvent(track);
                }
            }
        });
    }

    private void notifyState(final PlaybackInfo state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each listener gets all three callbacks with the same value, null after a
                // renderer change.
                for (PlayerStateListener l : playerStateListeners.getItems()) {
                    l.onTransportInfoChanged(state);
                    l.onPlayerStatusChanged(state);
                    l.onPlaybackStateChanged(state);
                }
            }
        });
    }

    private void notifyNowPlaying(final IndexedMediaItem item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (QueueListener l : queueListeners.getItems()) {
                    // item is null when the queue has no current item.
                    l.onNowPlayingChanged(item);
                }
            }
        });
    }
}
