/*
 * Gets device additions, removals and selection changes; a null array means no selection.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.device.DeviceInfo;

public interface DeviceListener {

	void onDeviceAdded(DeviceInfo possible);

	void onDevicesChanged(DeviceInfo[] selected);

	void onDeviceRemoved(DeviceInfo device);

}
