/*
 * Shared contract of servers and renderers: identity, display data, activity state and connect or
 * disconnect control.
 */
package com.pribenix.akconnect.model.device;

public interface Device2 {

    DeviceType getType();
    String getId();
    String getName();
    String getAddress();
    int getIconResId();
    boolean isActive();
    void connect();
    void disconnect();
}
