/*
 * Player request whose call() returns the TrackInfo from the player's getPlaybackInfo. It returns
 * null when the weakly held player has been collected, so callers must handle null.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Gets information about the current track loaded in the player.
 */
public class GetCurrentTrackTask extends PlayerTask {

	public GetCurrentTrackTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public TrackInfo getCurrentTrack() throws Exception {
		return (getPlayer() != null ) ? getPlayer().getPlaybackInfo() : null;
	}
	
	@Override
	public Object call() throws Exception {
		return getCurrentTrack();
	}

}
