/*
 * Receives each non-empty page of direct children that ChildBrowseCommand gathers from cache or
 * server, with the device and the userData.
 */
package com.pribenix.upnp.browse;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;

public interface ChildBrowseListener extends ActionCallback2 {
    public void onChildrenBrowsed(DeviceInfo device,
                                  List<DIDLObject> result, Object userData);
}
