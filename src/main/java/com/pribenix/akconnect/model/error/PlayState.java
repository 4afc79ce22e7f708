/*
 * States a renderer's playback can be in, carried by PlaybackInfo.
 */
package com.pribenix.akconnect.model.error;

public enum PlayState {
    STOPPED,
    PLAYING,
    TRANSITIONING,
    PAUSED_PLAYBACK,
    NO_MEDIA_PRESENT,
}
