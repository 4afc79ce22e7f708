/*
 * Base for requests that act on a PlaybackController. The player is held only through a
 * WeakReference, so a pending task does not keep it reachable, and getPlayer may return null at
 * any time. Every subclass here checks for null before using it.
 */
package com.pribenix.akconnect.local.tasks;

import java.lang.ref.WeakReference;

import com.pribenix.akconnect.local.player.PlaybackController;
import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Base class for player tasks.
 */
public abstract class PlayerTask<T> extends ApiRequest<T> {

	private final WeakReference<PlaybackController> playerRef;
	
	public PlayerTask(PlaybackController player, Callback2<T> callback) {
		super(callback);
		this.playerRef = new WeakReference<PlaybackController>(player);
	}

	PlaybackController getPlayer() {
		return playerRef.get();
	}
	
	
}
