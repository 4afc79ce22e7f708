/*
 * Reads the mute state of a device's RenderingControl service once and reports it to a
 * MuteListener. executeAction checks its inputs, finds the service and action, and sends a GetMute
 * request through the control point. The callback either passes the library failure to postFailure
 * or delivers the boolean and then ends the command with postFailure(null).
 */
package com.pribenix.upnp.rendering;

import android.content.Context;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.renderingcontrol.callback.GetMute;

/**
 * UPnP the GetMute command class - RenderingControl service, GetMute action
 */
public class GetMuteCommand extends ActionThread<MuteListener> {
    private final String serviceName = "RenderingControl";
    private final String actionName = "GetMute";

    public GetMuteCommand(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super(context, controlPoint, device);
    }

    /*
     * Implement methods of ActionThread.
     */

    @Override
    protected String getServiceType() {
        return serviceName;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

    /**
     * Nothing to continue: the command is finished after one response.
     */
    @Override
    protected void onPrepared() {
        // Do Nothing....
    }

    @Override
    protected void executeAction() {
        // Missing inputs, or a device without the service or the GetMute action, end the command
        // before any request is sent.
        if (context == null || controlPoint == null || device == null) {
            postFailure(null); // Post callback failure
            return;
        }

        Service service = findService();
        Action action = findAction();
        if (service == null || action == null) {
            postFailure(null); // Post callback failure
            return;
        }

        GetMute getMuteAction = new GetMute(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                if (looper == null)
                    return; // ActionThread is already terminated

                // Passes the invocation's failure so the base class learns why the request failed.
                postFailure(invocation.getFailure()); // Post callback failure
            }

            @Override
            public void received(ActionInvocation invocation, boolean currentMute) {
                if (looper == null)
                    return; // ActionThread is already terminated

                // Deliver result to callback
                if (callback != null)
                    callback.onMuteReceived(device, currentMute, userData);

                // A null failure ends the command normally after the value is delivered, whether
                // or not a listener was set.
                postFailure(null); // Post process finished
            }
        };

        controlPoint.execute(getMuteAction);
    }
}
