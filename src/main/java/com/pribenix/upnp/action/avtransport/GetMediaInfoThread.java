/*
 * Asks a device's AVTransport service for its current media info and hands the result to a
 * MediaInfoCallback. executeAction submits a library GetMediaInfo request to the control point. On
 * a response, the delivering thread calls onMediaInfo directly, then posts a null failure so that
 * the base class ends the loop. onFailure therefore also fires after a success, with error code 0
 * and no message.
 */
package com.pribenix.upnp.action.avtransport;

import android.content.Context;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.GetMediaInfo;
import org.fourthline.cling.support.model.MediaInfo;

public class GetMediaInfoThread extends ActionThread<MediaInfoCallback> {

    private final String serviceType = "AVTransport";
    private final String actionName = "GetMediaInfo";

    public GetMediaInfoThread(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super(context, controlPoint, device);
    }

    @Override
    protected void executeAction() {
        // Repeats the readiness checks from run; any miss ends the action through onFailure with
        // code 0.
        if(context == null || controlPoint == null || device == null) {
            postFailure(null);
        } else {
            Service service = findService();
            Action action = findAction();
            if(service == null || action == null) {
                postFailure(null);
            } else {
                GetMediaInfo getMediaInfoAction = new GetMediaInfo(service) {

                    @Override
                    public void received(ActionInvocation actionInvocation, MediaInfo mediaInfo) {
                        // Skips responses that arrive after a cancel or after the loop has ended.
                        if(looper != null) {
                            if(callback != null) {
                                callback.onMediaInfo(device, mediaInfo, userData);
                            }

                            // Ends the thread through reportFailure; a null exception gives
                            // onFailure code 0 and no message.
                            postFailure(null);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        if(looper != null) {
                            // The invocation's failure carries the device's error code and message
                            // into reportFailure.
                            postFailure(invocation.getFailure());
                        }
                    }
                };

                // Returns without waiting; the response reaches received or failure later.
                controlPoint.execute(getMediaInfoAction);
            }
        }
    }

    @Override
    protected void onPrepared() {

    }

    @Override
    protected String getServiceType() {
        return serviceType;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }
}
