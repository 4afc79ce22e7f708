/*
 * Supplies a single path string; BaseUpnpConfig creates and exposes one.
 */
package com.pribenix.upnp.uri;

public interface PathProvider
{
	String getPath();
}
