/*
 * Player request whose call() yields a TimeInfo read from the player, or null once the weak
 * reference to the player has been cleared.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.request.Callback2;

public class GetStatusTask extends PlayerTask {

	public GetStatusTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public TimeInfo getStatus() throws Exception {
		return (getPlayer() != null) ? getPlayer().getProgress() : null;
	}
	
	@Override
	public Object call() throws Exception {
		return getStatus();
	}
}
