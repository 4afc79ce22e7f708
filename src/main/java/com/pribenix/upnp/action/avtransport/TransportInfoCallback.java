/*
 * Callback for GetTransportInfoThread that receives the device's transport info together with the
 * caller's user data.
 */
package com.pribenix.upnp.action.avtransport;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.support.model.TransportInfo;

public interface TransportInfoCallback extends ActionCallback2 {

    void onTransportInfo(DeviceInfo device, TransportInfo transportInfo, Object userData);
}
