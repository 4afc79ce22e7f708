/*
 * Gives a read-only view of a UPnP device: its identity, names, services, remote status and
 * hydration.
 */
package com.pribenix.upnp.device;

import org.fourthline.cling.model.meta.Device;

public interface DeviceInfo {

	public boolean isFullyHydrated();

	public Device getDevice();

	public boolean hasService(String serviceType);

	public boolean isRemote();

	public String getFriendlyName();

	public String getUdn();

	public String getModelName();

}
