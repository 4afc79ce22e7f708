/*
 * Callbacks MediaPlaybackService sends to registered listeners after volume, mute, track or status
 * changes.
 */
package com.pribenix.akconnect.local.player;

import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;

public interface PlaybackListener
{
    void onVolumeChanged(int volume);
    void onPlaybackInfoChanged(TrackInfo info);
    void onStatusChanged(PlaybackInfo status);
    void onMuteChanged(boolean mute);
}
