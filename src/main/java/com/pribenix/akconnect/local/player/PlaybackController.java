/*
 * Control calls that MediaPlaybackService's binder implements for bound clients: queue an item
 * with setCurrentItem, then play, pause, stop or seek. Clients can also query the track, progress,
 * status and volume, and register listeners.
 */
package com.pribenix.akconnect.local.player;

import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;

public interface PlaybackController
{
    void play();
    void addListener(PlaybackListener listener);
    void setCurrentItem(MediaItem item);
    /**
     * The service returns true only when the new level took effect.
     */
    boolean setVolume(int volume);
    void seekTo(long position);
    void pause();
    void removeListener(PlaybackListener listener);
    void stop();
    TrackInfo getPlaybackInfo();
    TimeInfo getProgress();
    PlaybackInfo getPlaybackStatus();
    ValueRange getVolumeRange();
    int getVolume();
    boolean isMuted();
}
