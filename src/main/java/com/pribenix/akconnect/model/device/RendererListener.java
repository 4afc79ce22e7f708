/*
 * Receives changes pushed by a renderer; each call names its source so one listener can watch
 * several renderers.
 */
package com.pribenix.akconnect.model.device;

import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;

public interface RendererListener {

    void onTrackChanged(Renderer source, TrackInfo track);
    void onVolumeChanged(Renderer source, int volume);
    void onMuteChanged(Renderer source, boolean mute);
    void onStateChanged(Renderer source, PlaybackInfo state);
}
