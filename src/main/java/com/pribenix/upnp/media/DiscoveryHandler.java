/*
 * Lifecycle and listener registration for one kind of device discovery.
 */
package com.pribenix.upnp.media;

public interface DiscoveryHandler {

	void start();

	void addListener(DeviceListener listener);

	void stop();

	void removeListener(DeviceListener listener);
}
