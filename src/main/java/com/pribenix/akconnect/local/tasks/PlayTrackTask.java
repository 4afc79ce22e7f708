/*
 * Player request that hands one MediaItem to the player as its current item and returns null. If
 * the weakly held player is gone, the track is ignored and the call still completes normally. A
 * null track is passed on unchecked.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Task that starts playback of the specified track.
 */
public class PlayTrackTask extends PlayerTask {
    
    private final MediaItem track; 

    public PlayTrackTask(PlaybackController player, MediaItem track, Callback2<Void> callback) {
        super(player, callback);
        this.track = track;
    }
    
    public Void playTrack() throws Exception {
        if ( getPlayer() != null ) {
            getPlayer().setCurrentItem(track);
        }
        return null;
    }

    @Override
    public Object call() throws Exception {
        return playTrack();
    }
}
