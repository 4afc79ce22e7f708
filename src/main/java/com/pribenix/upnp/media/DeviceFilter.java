/*
 * Base device check that handler filters extend with a required service.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.device.DeviceInfo;

import java.util.concurrent.Callable;

public abstract class DeviceFilter implements Callable {

	protected final String serviceName = "Windows Media Player Sharing";
	
	protected DeviceInfo device = null;
	
	public Boolean isSupported() throws Exception {
		// True only for a set, remote device whose model name differs, ignoring case, from
		// serviceName; a null model name passes.
		return (device != null && device.isRemote() && !serviceName.equalsIgnoreCase(device.getModelName())) ? true : false;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}

	@Override
	public Object call() throws Exception {
		return isSupported(); 
	}
}
