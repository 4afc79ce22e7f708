/*
 * Callback for a received mute state, with the device and userData.
 */
package com.pribenix.upnp.rendering;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

public interface MuteListener extends ActionCallback2 {
    void onMuteReceived(DeviceInfo device, boolean mute, Object userData);
}
