/*
 * Extends the base listener with a callback carrying a device's new SystemUpdateID value.
 */
package com.pribenix.upnp.subscription.contentdirectory;

import com.pribenix.upnp.subscription.EventListener;
import com.pribenix.upnp.device.DeviceInfo;

public interface ContentDirectoryListener extends EventListener {
    void onSystemUpdateId(DeviceInfo deviceInfo, long systemUpdateID, Object userData);
}
