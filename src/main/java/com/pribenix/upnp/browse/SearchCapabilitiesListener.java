/*
 * Receives one verdict per SearchCapabilitiesCommand; supported is false when the query failed or
 * the service is missing.
 */
package com.pribenix.upnp.browse;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

public interface SearchCapabilitiesListener extends ActionCallback2 {
    void onSearchCapabilities(DeviceInfo device, boolean supported, Object userData);
}
