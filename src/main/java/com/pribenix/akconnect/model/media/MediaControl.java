/*
 * Declares the in-process calls that feed track, playback-state and renderer updates into the
 * media service, register transport listeners, and release the service.
 */
package com.pribenix.akconnect.model.media;

import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;

public interface MediaControl {
    void release();
    void onTrackUpdated(TrackInfo trackInfo, int defaultResId);
    void onPlaybackStateChanged(PlaybackInfo info);
    void onCurrentTrackChanged(Renderer track);
    void addListener(PlaybackListener listener);
    void removeListener(PlaybackListener listener);
}
