/*
 * Marker type with no members; BaseUpnpConfig creates one and holds it.
 */
package com.pribenix.upnp.uri;

public interface AuxProvider
{
}
