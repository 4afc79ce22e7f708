/*
 * Starts, stops and searches for media devices, exposing server and renderer handlers.
 */
package com.pribenix.upnp.media;

public interface MediaController {

	void start();
	void stop();
	void search();
	
	DiscoveryHandler getServerHandler();
	DiscoveryHandler getRendererHandler();
}
