/*
 * Screens renderers: a device passes when the base DeviceFilter check succeeds and it offers a
 * RenderingControl service.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.UpnpHost;

public class MediaRendererHandler extends DeviceDiscoveryHandler {
	
	/**
	 * createFilter hands out this one instance, so each isDeviceUsable call overwrites its device.
	 */
	private DeviceFilter filter = new RenderingControlFilter();

	public MediaRendererHandler(UpnpHost upnpHost) {
		super(upnpHost);
	}
	
	@Override
	protected DeviceFilter createFilter() {
		return filter;
	}
	
	public class RenderingControlFilter extends DeviceFilter {
		@Override
		public Boolean isSupported() throws Exception {
			boolean rtn = false;
			Boolean renderer = super.isSupported();
			if (renderer.booleanValue()) {
				rtn = device.hasService("RenderingControl");
			}
			return rtn;
		}
		
		@Override
		public Object call() throws Exception {
			return isSupported(); 
		}
	}
}
