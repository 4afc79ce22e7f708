/*
 * Callbacks for play, seek, pause, stop, next and previous commands.
 */
package com.pribenix.akconnect.model.media;

public interface PlaybackListener {
    void onPlay();
    void onSeekTo(long seekValue);
    void onPause();
    void onStop();
    void onNext();
    void onPrevious();
}
