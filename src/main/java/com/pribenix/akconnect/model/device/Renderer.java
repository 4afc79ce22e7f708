/*
 * Commands for a playback device, all asynchronous: each takes a Callback2 typed to its result
 * plus a userData object and returns a Cancellable handle for the request. Commands with nothing
 * to return use Callback2<Void>; queries report TrackInfo, TimeInfo, PlaybackInfo, an Integer
 * volume or a Boolean mute flag. getVolumeRange and isReady answer directly, and RendererListener
 * objects receive changes the device pushes.
 */
package com.pribenix.akconnect.model.device;

import com.pribenix.akconnect.model.ValueRange;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;

public interface Renderer extends Device2 {

    Cancellable setMedia(
            MediaItem media,
            Callback2<Void> callback,
            Object userData);
    Cancellable play(
            Callback2<Void> callback,
            Object userData);
    Cancellable stop(
            Callback2<Void> callback,
            Object userData);
    Cancellable seek(
            long time,
            Callback2<Void> callback,
            Object userData);
    Cancellable pause(
            Callback2<Void> callback,
            Object userData);
    Cancellable getTrackInfo(
            Callback2<TrackInfo> callback,
            Object userData);
    Cancellable getTimeInfo(
            Callback2<TimeInfo> callback,
            Object userData);
    Cancellable getPlaybackInfo(
            Callback2<PlaybackInfo> callback,
            Object userData);
    Cancellable getVolume(
            Callback2<Integer> callback,
            Object userData);
    Cancellable setVolume(
            int value,
            Callback2<Void> callback,
            Object userData);
    Cancellable isMuted(
            Callback2<Boolean> callback,
            Object userData);
    /**
     * Gives bounds and step for volume values, with max never below min since ValueRange enforces
     * that.
     */
    ValueRange getVolumeRange();
    /**
     * True while the renderer can take commands (connected).
     */
    boolean isReady();
    void addListener(RendererListener listener);
    void removeListener(RendererListener listener);
}
