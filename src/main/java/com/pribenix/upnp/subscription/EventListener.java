/*
 * Callbacks through which a subscriber reports an established subscription or a failure, each
 * carrying user data.
 */
package com.pribenix.upnp.subscription;

import com.pribenix.upnp.device.DeviceInfo;

public interface EventListener {
    void onFailed(DeviceInfo deviceInfo, Exception exception, String defMessage, Object userData);

    void onEstablished(DeviceInfo deviceInfo, Object userData);
}
