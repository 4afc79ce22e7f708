/*
 * Forwards Cling registry add and remove events to a DeviceCallback, wrapping each device in a new
 * DefaultDeviceInfo.
 */
package com.pribenix.upnp.media;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import com.pribenix.upnp.device.DefaultDeviceInfo;

public class RegistryListenerAdapter extends DefaultRegistryListener {

	private DeviceCallback callback = null;
	
	public RegistryListenerAdapter(DeviceCallback callback) {
		this.callback = callback;
	}
	
	public DeviceCallback getCallback() {
		return callback;
	}
	
	/**
	 * Cling's DefaultRegistryListener routes its remote and local add events here; a null callback
	 * drops them.
	 */
	@Override
	public void deviceAdded(Registry registry, Device device) {
		if (callback != null) {
			callback.deviceAdded(new DefaultDeviceInfo(device));
		}
		
	}

	@Override
	public void deviceRemoved(Registry registry, Device device) {
		if (callback != null) {
			callback.deviceRemoved(new DefaultDeviceInfo(device));
		}
		
	}
	
	/**
	 * With a callback set, another adapter is equal when its callback is equal, and a bare
	 * DeviceCallback also matches; a null callback or argument falls back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (callback == null || o == null) {
			return super.equals(o);
		}
		
		if (o instanceof RegistryListenerAdapter) {
			DeviceCallback c = ((RegistryListenerAdapter) o).getCallback();
			return c != null && callback.equals(c);
		} else if (o instanceof DeviceCallback) {
			return callback.equals(o);
		}
		
		return super.equals(o);
	}
	
	/**
	 * Follows the callback so equal adapters hash alike.
	 */
	@Override
	public int hashCode() {
		if (callback != null) {
			return callback.hashCode();
		}
		
		return super.hashCode();
	}

}
