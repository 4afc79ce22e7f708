/*
 * Operations on a control point: adding and removing device and lifecycle listeners, reaching the
 * Cling ControlPoint, starting, stopping, checking state, removing a device.
 */
package com.pribenix.upnp;

import com.pribenix.upnp.media.DeviceCallback;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;

public interface ControlPointAccess {
    void addObserver(DeviceCallback listener);
    void removeObserver(DeviceCallback listener);
    void addLifecycleListener(ServiceLifecycleListener listener);
    void removeLifecycleListener(ServiceLifecycleListener listener);
    ControlPoint getControlPoint();
    boolean isRunning();
    void removeDevice(Device device);
    void start();
    void stop();
}
