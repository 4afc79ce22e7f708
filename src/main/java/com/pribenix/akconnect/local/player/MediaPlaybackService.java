/*
 * A bound service that plays local media through FFmpegPlayerWrapper and reports changes to
 * PlaybackListener objects. Clients bind and receive PlaybackBinder, which forwards each
 * PlaybackController call to the service's package-private methods. An item set by setCurrentItem
 * is consumed by play(), which picks the item's file path or a server URL and hands it to the
 * player. The player reports state back through onStateChanged, and a settings ContentObserver
 * tracks the music stream volume. Shared fields are guarded by the service's own monitor, while
 * listener notifications run outside it.
 */
package com.pribenix.akconnect.local.player;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.error.ErrorCode;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.util.ListenerList;
import com.pribenix.upnp.log.LogUtil;

import java.util.Iterator;
import java.util.Locale;

public class MediaPlaybackService extends Service
        implements FFmpegPlayerWrapper.StateListener
{
    private final String logTag = LogUtil.getTag(getClass());

    private FFmpegPlayerWrapper mediaPlayer = null;
    private MediaItem currentItem = null;
    /**
     * queuedItem only becomes current inside play(). previousItem holds the item whose URL was
     * last loaded and supplies its MIME type on reloads.
     */
    private MediaItem queuedItem = null;
    private MediaItem previousItem = null;

    /**
     * Holds the last URL handed to the player and whether it came from the item's file path.
     * play() uses it to reload, and onStateChanged uses it to tell a missing file from an
     * unreachable server.
     */
    private String currentUrl = null;
    private boolean currentUrlIsDirect = false;

    private TrackInfo playbackInfo = new TrackInfo();
    private PlaybackInfo playbackStatus = new PlaybackInfo();
    /**
     * volume, maxVolume and muted mirror the AudioManager music stream; these defaults stay if no
     * AudioManager is available.
     */
    private int volume = 0;
    private int maxVolume = 100;
    private boolean muted = false;
    private AudioManager audioManager = null;

    private PlaybackBinder binder = null;

    private ListenerList<PlaybackListener> listeners = new ListenerList<>();

    /**
     * Fires on any change under system settings and re-reads the music stream volume. Only leaving
     * mute is detected here: while muted, a zero reading changes nothing and a nonzero one clears
     * muted. Example: muted with volume 0 and a reading of 5 sets volume to 5 and reports both
     * changes; while unmuted, a reading of 0 only updates volume.
     */
    private ContentObserver volumeObserver = new ContentObserver(new Handler())
    {
        @Override
        public void onChange(boolean selfChange)
        {
            boolean volChg = false;
            boolean muteChg = false;

            super.onChange(selfChange);

            synchronized (MediaPlaybackService.this)
            {
                if (audioManager != null)
                {
                    int l_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    boolean l_mute = l_volume == 0;

                    if (muted)
                    {
                        if (l_mute == false)
                        {
                            muted = false;
                            muteChg = true;

                            if (l_volume != volume)
                            {
                                volChg = true;
                                volume = l_volume;
                            }
                        }
                    }
                    else
                    {
                        if (l_volume != volume)
                        {
                            volChg = true;
                            volume = l_volume;
                        }
                    }
                }
            }

            // Listeners are called after the lock is released, with the values just stored.
            if (volChg)
                notifyVolumeChanged(volume);

            if (muteChg)
                notifyMuteChanged(muted);
        }
    };

    /**
     * Each notify method walks the current listener items on the calling thread.
     */
    private void notifyPlaybackInfoChanged(final TrackInfo info)
    {
        Iterator<PlaybackListener> iterator = listeners.getItems().iterator();
        while (iterator.hasNext())
        {
            PlaybackListener listener = iterator.next();

            listener.onPlaybackInfoChanged(info);
        }
    }

    private void notifyStatusChanged(final PlaybackInfo status)
    {
        Iterator<PlaybackListener> iterator = listeners.getItems().iterator();
        while (iterator.hasNext())
        {
            PlaybackListener listener = iterator.next();

            listener.onStatusChanged(status);
        }
    }

    private void notifyMuteChanged(final boolean mute)
    {
        Iterator<PlaybackListener> iterator = listeners.getItems().iterator();
        while (iterator.hasNext())
        {
            PlaybackListener listener = iterator.next();

            listener.onMuteChanged(mute);
        }
    }

    private void notifyVolumeChanged(final int volume)
    {
        Iterator<PlaybackListener> iterator = listeners.getItems().iterator();
        while (iterator.hasNext())
        {
            PlaybackListener listener = iterator.next();

            listener.onVolumeChanged(volume);
        }
    }

    /**
     * The first onStateChanged call publishes the player's starting state before the listener is
     * attached; later changes arrive through the callback.
     */
    private void initialize()
    {
        mediaPlayer = new FFmpegPlayerWrapper(getApplicationContext());
        onStateChanged(mediaPlayer.getState());

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null)
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A music stream volume of 0 at start counts as muted.
            muted = volume == 0 ? true : false;
        }

        mediaPlayer.setStateListener(this);

        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true, volumeObserver);
    }

    /**
     * Consumes the queue: currentItem becomes previousItem and queuedItem becomes current. A
     * MusicTrack2 stream URL counts as direct; otherwise getResourceUri() supplies a local server URL.
     * With no usable URL it recurses on the next item. With no current item it resumes an
     * initialized player or reloads the last URL.
     */
    void play()
    {
        String uri = null;

        if (currentItem != null)
        {
            boolean isDirect = false;

            synchronized (this)
            {
                if (currentItem instanceof MusicTrack2)
                    uri = ((MusicTrack2) currentItem).getFilePath();

                if (uri == null || uri.isEmpty())
                    uri = currentItem.getResourceUri();
                else
                    isDirect = true;

                // The queue advances before the URL is checked, so an item with no usable URL is
                // dropped and not retried.
                previousItem = currentItem;
                currentItem = queuedItem;
                queuedItem = null;
            }

            if (uri != null && !uri.isEmpty())
            {
                synchronized (this)
                {
                    currentUrl = uri;
                    currentUrlIsDirect = isDirect;
                    playbackInfo.setTitle(currentUrl);
                    playbackInfo.setDetail(previousItem);
                }

                // The MIME type comes from previousItem because the item being played has just
                // moved there.
                mediaPlayer.setDataSource(uri, previousItem.getMimeType(), isDirect);
                mediaPlayer.play();
                notifyPlaybackInfoChanged(playbackInfo);
            }
            else
                play();
        }
        else
        {
            // currentUrl is only set after previousItem has received a non-null item, so
            // previousItem is non-null when the last URL is reloaded.
            if (mediaPlayer.isInitialized())
                mediaPlayer.play();
            else if (currentUrl != null)
            {
                mediaPlayer.setDataSource(currentUrl, previousItem.getMimeType(),
                        currentUrlIsDirect);
                mediaPlayer.play();
            }
        }
    }

    void seekTo(long position)
    {
        mediaPlayer.seekTo(position);
    }

    void addListener(PlaybackListener listener)
    {
        listeners.addItem(listener);
    }

    /**
     * Stores item.clone() rather than the caller's object. If cloning fails, the previous
     * currentItem stays; a null item throws NullPointerException.
     */
    void setCurrentItem(MediaItem item)
    {
        synchronized (this)
        {
            try
            {
                currentItem = (MediaItem) item.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clamps the request to 0..maxVolume: with maxVolume 15, a request of 20 becomes 15 and -3
     * becomes 0. The level counts as changed only when AudioManager reads back the value just set.
     * Returns false when no AudioManager exists, the level is unchanged or the read-back differs.
     */
    boolean setVolume(int vol)
    {
        boolean changed = false;

        synchronized (this)
        {
            if (audioManager != null)
            {
                vol = Math.max(0, Math.min(vol, maxVolume));
                if (this.volume != vol)
                {
                    // Flags of 0 apply the level without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                    int confirm = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    if (LogUtil.isEnabled())
                        LogUtil.warn(logTag, String.format(Locale.US, "Change Local Device Volume(set: %d, get: %d)", vol, confirm));

                    if (confirm == vol)
                    {
                        changed = true;
                        // Because the level is stored here, the settings observer sees no
                        // difference if it later reads the same value, and does not notify again.
                        this.volume = vol;
                    }
                }
            }
        }

        if (changed)
            notifyVolumeChanged(this.volume);

        return changed;
    }

    void pause()
    {
        mediaPlayer.pause();
    }

    void removeListener(PlaybackListener listener)
    {
        listeners.removeItem(listener);
    }

    void stop()
    {
        mediaPlayer.stop();
    }

    /**
     * Returns the same TrackInfo instance that play() updates, not a copy.
     */
    TrackInfo getPlaybackInfo()
    {
        synchronized (this)
        {
            return playbackInfo;
        }
    }

    /**
     * Builds a fresh TimeInfo from the player without locking; total carries the buffered
     * position.
     */
    TimeInfo getProgress()
    {
        TimeInfo progress = new TimeInfo();

        progress.setPosition(mediaPlayer.getCurrentPosition());
        progress.setDuration(mediaPlayer.getDuration());
        progress.setTotal(mediaPlayer.getBufferedPosition());

        return progress;
    }

    /**
     * Returns a new PlaybackInfo built from the stored status while the lock is held.
     */
    PlaybackInfo getPlaybackStatus()
    {
        synchronized (this)
        {
            return new PlaybackInfo(playbackStatus);
        }
    }

    /**
     * Runs from 0 in steps of 1 up to the music stream maximum read at start, or 100 without an
     * AudioManager.
     */
    ValueRange getVolumeRange()
    {
        return new ValueRange(0, maxVolume, 1);
    }

    int getVolume()
    {
        synchronized (this)
        {
            return volume;
        }
    }

    boolean isMuted()
    {
        synchronized (this)
        {
            return muted;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // One binder is created lazily and returned to every client.
        if (binder == null)
            binder = new PlaybackBinder();

        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if (LogUtil.isEnabled())
            LogUtil.info(logTag, "##### onCreate MediaPlaybackService #####");
        initialize();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (LogUtil.isEnabled())
            LogUtil.info(logTag, "##### onDestroy MediaPlaybackService #####");

        // Releases the player and stops listening for settings changes.
        mediaPlayer.releaseAll();
        getContentResolver().unregisterContentObserver(volumeObserver);
    }

    /**
     * Maps the player's numeric state to a PlayState, and for state 2 also to an ErrorCode. Error
     * -1004 after an item was loaded gives FILE_NOT_FOUND for a direct path and SERVER_NOT_RESPOND
     * for a server URL. -1010 or -1007 give MEDIA_UNSUPPORTED, and any other error gives
     * ERROR_OCCURRED. States 4 and 5 both mean TRANSITIONING, unknown states mean
     * NO_MEDIA_PRESENT, and every non-error state resets the status to OK.
     */
    @Override
    public void onStateChanged(@NonNull FFmpegPlayerWrapper.PlayerState state)
    {
        synchronized (this)
        {
            PlayState l_play;
            ErrorCode l_status = ErrorCode.OK;

            switch (state.getState())
            {
                case 2:
                {
                    int code = state.getError();
                    if (previousItem != null && code == -1004)
                    {
                        if (currentUrlIsDirect)
                            l_status = ErrorCode.FILE_NOT_FOUND;
                        else
                            l_status = ErrorCode.SERVER_NOT_RESPOND;
                    }
                    else if (code == -1010 || code == -1007)
                        l_status = ErrorCode.MEDIA_UNSUPPORTED;
                    else
                        l_status = ErrorCode.ERROR_OCCURRED;
                }

                // an error also reports the stopped state
                case 8:
                    l_play = PlayState.STOPPED;
                    break;

                case 6:
                    l_play = PlayState.PLAYING;
                    break;

                case 7:
                    l_play = PlayState.PAUSED_PLAYBACK;
                    break;

                case 4:
                case 5:
                    l_play = PlayState.TRANSITIONING;
                    break;

                default:
                    l_play = PlayState.NO_MEDIA_PRESENT;
                    break;
            }

            playbackStatus.setState(l_play);
            playbackStatus.setStatus(l_status);
        }

        // Listeners receive the service's own PlaybackInfo object, read after the lock is
        // released, unlike the new object getPlaybackStatus returns.
        notifyStatusChanged(playbackStatus);
    }


    /**
     * Handed out by onBind. Each method forwards to the service method of the same name, so a
     * bound client can drive playback through PlaybackController.
     */
    class PlaybackBinder extends Binder implements PlaybackController
    {
        @Override
        public void play()
        {
            MediaPlaybackService.this.play();
        }

        @Override
        public void addListener(PlaybackListener listener)
        {
            MediaPlaybackService.this.addListener(listener);
        }

        @Override
        public void setCurrentItem(MediaItem item)
        {
            MediaPlaybackService.this.setCurrentItem(item);
        }

        @Override
        public boolean setVolume(int volume)
        {
            return MediaPlaybackService.this.setVolume(volume);
        }

        @Override
        public void seekTo(long position)
        {
            MediaPlaybackService.this.seekTo(position);
        }

        @Override
        public void pause()
        {
            MediaPlaybackService.this.pause();
        }

        @Override
        public void removeListener(PlaybackListener listener)
        {
            MediaPlaybackService.this.removeListener(listener);
        }

        @Override
        public void stop()
        {
            MediaPlaybackService.this.stop();
        }

        @Override
        public TrackInfo getPlaybackInfo()
        {
            return MediaPlaybackService.this.getPlaybackInfo();
        }

        @Override
        public TimeInfo getProgress()
        {
            return MediaPlaybackService.this.getProgress();
        }

        @Override
        public PlaybackInfo getPlaybackStatus()
        {
            return MediaPlaybackService.this.getPlaybackStatus();
        }

        @Override
        public ValueRange getVolumeRange()
        {
            return MediaPlaybackService.this.getVolumeRange();
        }

        @Override
        public int getVolume()
        {
            return MediaPlaybackService.this.getVolume();
        }

        @Override
        public boolean isMuted()
        {
            return MediaPlaybackService.this.isMuted();
        }
    }
}
