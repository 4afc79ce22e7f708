/*
 * Screens recorders: a device passes the base DeviceFilter check and offers RecordingControl;
 * MediaManager creates this only when recording is enabled.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.UpnpHost;

public class RecorderHandler extends DeviceDiscoveryHandler {
	
	/**
	 * createFilter hands out this one instance, so each isDeviceUsable call overwrites its device.
	 */
	private DeviceFilter filter = new RecordingControlFilter();

	public RecorderHandler(UpnpHost upnpHost) {
		super(upnpHost);
	}
	
	@Override
	protected DeviceFilter createFilter() {
		return filter;
	}
	
	public class RecordingControlFilter extends DeviceFilter {
		@Override
		public Boolean isSupported() throws Exception {
			boolean rtn = false;
			Boolean recorder = super.isSupported();
			if (recorder.booleanValue()) {
				rtn = device.hasService("RecordingControl");
			}
			return rtn;
		}
		
		@Override
		public Object call() throws Exception {
			return isSupported(); 
		}
	}
}
