/*
 * Callback for a received volume level, with the device and userData.
 */
package com.pribenix.upnp.rendering;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

public interface VolumeListener extends ActionCallback2 {
    void onVolumeReceived(DeviceInfo device, int volume, Object userData);
}
