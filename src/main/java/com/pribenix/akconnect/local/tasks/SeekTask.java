/*
 * Player request that moves playback to a position fixed at construction. The value reaches seekTo
 * unchanged, in whatever unit the player uses. A collected player makes the call a silent no-op.
 */
package com.pribenix.akconnect.local.tasks;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Changes the track playback position.
 */
public class SeekTask extends PlayerTask {

	private final long position;
	
	public SeekTask(PlaybackController player, long position, Callback2<Void> callback) {
		super(player, callback);
		
		this.position = position;
	}

	public Void seekTo() throws Exception {
		if (getPlayer() != null) {
			getPlayer().seekTo(position);
		}
		return null;
	}
	
	@Override
	public Object call() throws Exception {
		return seekTo();
	}

}
