/*
 * Extends the base listener with a callback delivering each parsed AVTransport LastChange event
 * from a device.
 */
package com.pribenix.upnp.subscription.avtransport;

import com.pribenix.upnp.subscription.EventListener;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.support.lastchange.LastChange;

public interface AVTransportListener extends EventListener {
    void onLastChange(DeviceInfo deviceInfo, LastChange lastChange, Object userData);
}
