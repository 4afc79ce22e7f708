/*
 * Extends the base listener with a callback delivering each parsed RenderingControl LastChange
 * event from a device, with user data.
 */
package com.pribenix.upnp.subscription.renderingcontrol;

import com.pribenix.upnp.subscription.EventListener;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.support.lastchange.LastChange;

public interface RenderingControlListener extends EventListener {
    void onLastChange(DeviceInfo deviceInfo, LastChange lastChange, Object userData);
}
