package com.pribenix.upnp.device;

import org.fourthline.cling.model.meta.Device;

/**
 * Read access to a Cling Device's identity, name, model and services.
 */
public interface DeviceInfo {

	public boolean isFullyHydrated();

	public Device getDevice();

	public boolean hasService(String serviceType);

	public boolean isRemote();

	public String getFriendlyName2();

	public String getUdn2();

	public String getModelName2();

}
