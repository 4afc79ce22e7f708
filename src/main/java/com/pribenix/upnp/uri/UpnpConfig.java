/*
 * Settings contract; WakeLockManager checks isEnabled before taking its lock.
 */
package com.pribenix.upnp.uri;

public interface UpnpConfig
{
	public UriBuilder getUriBuilder();

	public PathProvider getPathProvider();

	public boolean isEnabled();

	public int getPort();

	public int getWebServerPort();
}
