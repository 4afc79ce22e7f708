/*
 * Receives registry device additions and removals, each wrapped as DeviceInfo.
 */
package com.pribenix.upnp.media;

import com.pribenix.upnp.device.DeviceInfo;

public interface DeviceCallback {

    void deviceAdded(DeviceInfo device);
    void deviceRemoved(DeviceInfo device);

}
