/*
 * Declares no methods and serves only as a type marker.
 */
package com.pribenix.upnp.device;

public interface DeviceTag {
}
