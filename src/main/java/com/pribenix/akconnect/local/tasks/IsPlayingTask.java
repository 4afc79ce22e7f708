/*
 * Player request whose call() returns a Boolean read from the player; when the weakly held player
 * is gone it returns null, not false.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

public class IsPlayingTask extends PlayerTask {

	public IsPlayingTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public Boolean isPlaying() throws Exception {
		return (getPlayer() != null) ? getPlayer().isMuted() : null;
	}
	
	@Override
	public Object call() throws Exception {
		return isPlaying();
	}
}
