/*
 * Answers device queries by reading the wrapped Cling Device. Every lookup that goes through the
 * device catches any exception, including one caused by a null device, and returns null or false.
 * Identity comes from the UDN: equals and hashCode both compare UDN strings.
 */
package com.pribenix.upnp.device;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;

public class DefaultDeviceInfo implements DeviceInfo {

	private Device device = null;
	
	
	/**
	 * Leaves the device null, so lookups fall back to null or false.
	 */
	public DefaultDeviceInfo (){
		
	}
	
	public DefaultDeviceInfo (Device device){
		this.device = device;
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#getDevice()
	 */
	@Override
	public Device getDevice(){
		
		return device;
		
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#hasService(java.lang.String)
	 */
	@Override
	public boolean hasService(String serviceType){
		
		boolean result = false;
		
		try{
			
			// The type name is wrapped as a UDA service type. A bad name or a missing device ends
			// in the catch and returns false.
			Service s = device.findService(new UDAServiceType(serviceType));
			
			if (s != null)
				result = true;
			
		}
		catch (Exception e){
			
		}
		
		return result;
		
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#isRemote()
	 */
	@Override
	public boolean isRemote(){
		
		return (device != null && device instanceof RemoteDevice);
		
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#getFriendlyName()
	 */
	@Override
	public String getFriendlyName(){
		
		String friendlyName;
		
		try {
			// Falls back to the device's display string when the friendly name is null or the
			// lookup throws. The result can still be null.
			friendlyName = device.getDetails().getFriendlyName();
			if (friendlyName == null){
				friendlyName = getDisplayName();
			}
		} catch (Exception e) {
			friendlyName = getDisplayName();
		}
		
		return friendlyName;
		
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#getUdn()
	 */
	@Override
	public String getUdn(){
		
		String udn = null;
		
		try {
			udn = device.getIdentity().getUdn().toString();
		} catch (Exception e) {
		}
		
		return udn;
		
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#getModelName()
	 */
	@Override
	public String getModelName(){
		
		String modelName = null;
		
		try {
			modelName = device.getDetails().getModelDetails().getModelName();
		} catch (Exception e) {
		}	
		
		return modelName;
		
	}

	/**
	 * Compares this UDN with the UDN of a DeviceInfo, a String or a Device. Any other type, a null
	 * UDN or an exception gives false.
	 */
	@Override
	public boolean equals(Object object){
		
		boolean result = false;
		String udn2;
		
		try {
			if (object != null){
				if (object instanceof DeviceInfo){
					udn2 = ((DeviceInfo)object).getUdn();
				}
				else if (object instanceof String){
					udn2 = (String)object;
				}
				else if (object instanceof Device){
					Device device = (Device) object; 
					udn2 = device.getIdentity().getUdn().toString();
				}
				else{
					udn2 = null;
				}
				
				if (udn2 != null)	
					result = udn2.equals(getUdn());
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.pribenix.upnp.device.DeviceInfo#isFullyHydrated()
	 */
	@Override
	public boolean isFullyHydrated(){
		
		boolean result = false;
		
		try{
			result = device.isFullyHydrated();
		} catch (Exception e) {
		}
		
		return result;
			
	}
	
	public String getDisplayName(){
		
		String result = null;
		
		try{
			result = device.getDisplayString();
		} catch (Exception e) {
        }
		
		return result;
				
	}
	
	/**
	 * Hashes the UDN so that hashCode agrees with equals.
	 */
	@Override
	public int hashCode(){
		
		String udn = getUdn();
		
		return udn != null ? udn.hashCode() : 0;
		
	}
	
	@Override
	public String toString(){
		// Returns "Unknown" when the friendly name is null or empty.
		String friendlyName = getFriendlyName();
		if (friendlyName !=  null && !friendlyName.isEmpty())
			return friendlyName;
		else
			return "Unknown";
	}
	
}
