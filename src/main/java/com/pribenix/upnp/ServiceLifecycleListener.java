/*
 * Callbacks fired as the UPnP service binds, connects, stops and shuts down.
 */
package com.pribenix.upnp;

public interface ServiceLifecycleListener {
	
	void onStart2();
	void onConnected();
	void onStopping();
	void onShutdown();
}
