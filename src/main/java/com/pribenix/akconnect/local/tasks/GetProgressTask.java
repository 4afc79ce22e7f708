/*
 * Player request whose call() returns the PlaybackInfo from the player's getPlaybackStatus. It
 * returns null when the weakly referenced player no longer exists, and the caller must handle that
 * case.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.request.Callback2;

public class GetProgressTask extends PlayerTask {

	public GetProgressTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public PlaybackInfo getProgress() throws Exception {
		return (getPlayer() != null) ? getPlayer().getPlaybackStatus() : null;
	}
	
	@Override
	public Object call() throws Exception {
		return getProgress();
	}

}
