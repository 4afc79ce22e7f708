/*
 * Callback that receives each page of search results, together with the device and the caller's
 * userData.
 */
package com.pribenix.upnp.browse;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;

public interface SearchListener extends ActionCallback2 {
    void onResults(DeviceInfo device, List<DIDLObject> results, Object userData);
}
