/*
 * Player request whose call() returns an Integer read from the weakly held player, or null once
 * that player has been collected.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

public class GetPositionTask extends PlayerTask {

	public GetPositionTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public Integer getPosition() throws Exception {
		return (getPlayer() != null) ? getPlayer().getVolume() : null;
	}
	
	@Override
	public Object call() throws Exception {
		return getPosition();
	}

}
