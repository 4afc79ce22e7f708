/*
 * Reports an action's end to the caller with the device, error code, message and user data.
 */
package com.pribenix.upnp.action;

import com.pribenix.upnp.device.DeviceInfo;

public interface ActionCallback2 {

    void onFailure(DeviceInfo device, int errorCode, String errorString, Object userData);
}
