/*
 * Player request that sends one transport command to the weakly held player and returns null,
 * doing nothing when the player is gone.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

public class StopTask extends PlayerTask {

	public StopTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public Void stop() throws Exception {
		if (getPlayer() != null) {
			getPlayer().pause();
		}
		return null;
	}
	
	@Override
	public Object call() throws Exception {
		return stop();
	}

}
