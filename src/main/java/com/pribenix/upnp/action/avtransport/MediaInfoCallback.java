/*
 * Callback for GetMediaInfoThread that receives the device's media info with the caller's user
 * data.
 */
package com.pribenix.upnp.action.avtransport;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.support.model.MediaInfo;

public interface MediaInfoCallback extends ActionCallback2 {

    void onMediaInfo(DeviceInfo device, MediaInfo mediaInfo, Object userData);
}
