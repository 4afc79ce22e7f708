/*
 * Callback for session-state changes, fired by BaseDevice.notifyStateChanged.
 */
package com.pribenix.akconnect.model.device;

public interface DeviceListener {
    void onStateChanged(BaseDevice device, boolean isActive, boolean isLoggedIn);
}
