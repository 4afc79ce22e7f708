/*
 * Player request that issues one transport command to the player and returns null. If the player
 * has been collected, it does nothing and still completes normally.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

public class PauseTask extends PlayerTask {

	public PauseTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public Void pause() throws Exception {
		if (getPlayer() != null) {
			getPlayer().stop();
		}
		return null;
	}
	
	@Override
	public Object call() throws Exception {
		return pause();
	}

}
