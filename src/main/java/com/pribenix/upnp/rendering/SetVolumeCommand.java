/*
 * Sets the volume of a device's RenderingControl service to a value given at construction and
 * reports only success or failure. executeAction checks its inputs, finds the service and action,
 * and sends a SetVolume request. The failure callback posts the library failure and the success
 * callback ends the command with postFailure(null). It uses the plain ActionCallback2 listener
 * because no value comes back.
 */
package com.pribenix.upnp.rendering;

import android.content.Context;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

/**
 * UPnP the SetVolume command class - RenderingControl service, SetVolume action
 */
public class SetVolumeCommand extends ActionThread<ActionCallback2> {
    private final String serviceName = "RenderingControl";
    private final String actionName = "SetVolume";

    /**
     * Sent as given in the request; GetVolumeCommand.getVolumeRange reads the range a device
     * declares.
     */
    private int volume = 0;

    public SetVolumeCommand(Context context, ControlPoint controlPoint, DeviceInfo device, int volume) {
        super(context, controlPoint, device);
        this.volume = volume;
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

    @Override
    protected void onPrepared() {
        // Do Nothing....
    }

    @Override
    protected void executeAction() {
        // Missing inputs, or a device without the service or the SetVolume action, end the command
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

        SetVolume setVolumeAction = new SetVolume(service, volume) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                if (looper == null)
                    return; // ActionThread is already terminated

                postFailure(invocation.getFailure()); // Post callback failure
            }

            @Override
            public void success(ActionInvocation invocation) {
                // The library's own success handling runs first, even if the command has already
                // terminated.
                super.success(invocation);
                if (looper == null)
                    return; // ActionThread is already terminated

                // A null failure means the volume was accepted and the command ends normally.
                postFailure(null); // Post process finished
            }
        };

        controlPoint.execute(setVolumeAction);
    }
}
