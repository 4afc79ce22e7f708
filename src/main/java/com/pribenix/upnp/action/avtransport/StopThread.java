/*
 * Sends an AVTransport Stop request to a device and reports its end through an ActionCallback2.
 * executeAction builds a library Stop call for the device's service and hands it to the control
 * point. Both outcomes end the thread through reportFailure. A success posts a null exception, so
 * onFailure sees code 0 and no message. A device error passes along the invocation's failure with
 * its code and message.
 */
package com.pribenix.upnp.action.avtransport;

import android.content.Context;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.Stop;

public class StopThread extends ActionThread<ActionCallback2> {

    private final String serviceType = "AVTransport";
    private final String actionName = "Stop";

    public StopThread(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super(context, controlPoint, device);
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
                Stop stopAction = new Stop(service) {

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
                controlPoint.execute(stopAction);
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
