/*
 * Sends an AVTransport Seek to a position given in milliseconds and reports its end through an
 * ActionCallback2. The constructor converts the position to a time string once. executeAction
 * passes that string, with the device's service, to a library Seek call on the control point. A
 * success posts a null exception, so onFailure sees code 0. A device error passes its code and
 * message to onFailure.
 */
package com.pribenix.upnp.action.avtransport;

import android.content.Context;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.Seek;

public class SeekThread extends ActionThread<ActionCallback2> {

    private final String serviceType = "AVTransport";
    private final String actionName = "Seek";

    /**
     * Target time as text, fixed at construction.
     */
    private String timeString = null;

    public SeekThread(Context context, ControlPoint controlPoint, DeviceInfo device, long position) {
        super(context, controlPoint, device);

        // Integer division drops the milliseconds: 90500 becomes 90 seconds, which toTimeString
        // formats as hours, minutes and seconds.
        timeString = ModelUtil.toTimeString(position / 1000);
    }

    @Override
    protected void executeAction() {
        // Repeats the readiness checks from run; any miss ends the action with code 0.
        if(context == null || controlPoint == null || device == null) {
            postFailure(null);
        } else {

            Service service = findService();
            Action action = findAction();
            if(service == null || action == null) {
                postFailure(null);
            } else {
                Seek seekAction = new Seek(service, timeString) {

                    @Override
                    public void success(ActionInvocation invocation) {
                        // The library's own success handling runs first.
                        super.success(invocation);
                        // Ignores responses that arrive after a cancel or after the loop has
                        // ended.
                        if(looper != null) {
                            postFailure(null);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        if(looper != null) {
                            postFailure(invocation.getFailure());
                        }
                    }
                };

                // Asynchronous; returns before the device replies.
                controlPoint.execute(seekAction);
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
