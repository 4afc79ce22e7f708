/*
 * Exposes a Cling device together with a way to refresh it.
 */
package com.pribenix.upnp.device;

import org.fourthline.cling.model.meta.Device;

public interface DeviceHolder {

    public Device getDevice();

    public void refresh();

}
