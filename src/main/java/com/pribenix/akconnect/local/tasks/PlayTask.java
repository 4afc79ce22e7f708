/*
 * Player request that calls play() on the player and returns null; a collected player turns it
 * into a no-op rather than an error.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Starts playback.
 */
public class PlayTask extends PlayerTask {

	public PlayTask(PlaybackController player, Callback2 callback) {
		super(player, callback);
	}

	public Void play() throws Exception {
		if (getPlayer() != null) {
			getPlayer().play();
		}
		return null;
	}
	
	@Override
	public Object call() throws Exception {
		return play();
	}
}
