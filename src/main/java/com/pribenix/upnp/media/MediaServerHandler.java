/*
 * Screens media servers: a device passes when the base DeviceFilter check succeeds and it offers a
 * ContentDirectory service.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.UpnpHost;

public class MediaServerHandler extends DeviceDiscoveryHandler {
	
	/**
	 * createFilter hands out this one instance, so each isDeviceUsable call overwrites its device.
	 */
	private DeviceFilter filter = new ContentDirectoryFilter();

	public MediaServerHandler(UpnpHost upnpHost) {
		super(upnpHost);
	}
	
	@Override
	protected DeviceFilter createFilter() {
		return filter;
	}

	public class ContentDirectoryFilter extends DeviceFilter {
		@Override
		public Boolean isSupported() throws Exception {
			boolean rtn = false;
			Boolean server = super.isSupported();
			if (server.booleanValue()) {
				rtn = device.hasService("ContentDirectory");
			}
			return rtn;
		}
		
		@Override
		public Object call() throws Exception {
			return isSupported(); 
		}
	}
}
