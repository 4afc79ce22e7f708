/*
 * Hooks called before MediaManager releases its server, renderer or recorder.
 */
package com.pribenix.upnp.media;

public interface StopListener {
	void beforeServerStop();
	void beforeRendererStop();
	void beforeRecorderStop();
}
