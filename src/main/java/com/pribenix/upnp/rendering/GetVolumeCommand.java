/*
 * Reads the current volume of a device's RenderingControl service once and reports it to a
 * VolumeListener, and can also read the allowed range of the Volume state variable from the
 * service description. executeAction checks its inputs, finds the service and action and sends a
 * GetVolume request. The callback posts the library failure, or delivers the integer volume and
 * ends the command with postFailure(null). getVolumeRange needs no request: it reads metadata of
 * the service that findService returns.
 */
package com.pribenix.upnp.rendering;

import android.content.Context;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.akconnect.model.ValueRange;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.meta.StateVariable;
import org.fourthline.cling.model.meta.StateVariableAllowedValueRange;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;

/**
 * UPnP the GetVolume command class - RenderingControl service, GetVolume action
 */
public class GetVolumeCommand extends ActionThread<VolumeListener> {
    private final String serviceName = "RenderingControl";
    private final String actionName = "GetVolume";
    private final String volumeName = "Volume";

    public GetVolumeCommand(Context context, ControlPoint controlPoint, DeviceInfo device) {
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
     * One request is all this command does, so there is nothing to continue.
     */
    @Override
    protected void onPrepared() {
        // Do Nothing....
    }

    @Override
    protected void executeAction() {
        // Missing inputs, or a device without the service or the GetVolume action, end the command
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

        GetVolume getVolumeAction = new GetVolume(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                if (looper == null)
                    return; // ActionThread is already terminated

                // The invocation's failure is passed on so the cause reaches the base class.
                postFailure(invocation.getFailure()); // Post callback failure
            }

            @Override
            public void received(ActionInvocation invocation, int currentVolume) {
                if (looper == null)
                    return; // ActionThread is already terminated

                // Deliver result to callback
                if (callback != null)
                    callback.onVolumeReceived(device, currentVolume, userData);

                // A null failure marks a normal end after delivery, even when no listener is set.
                postFailure(null); // Post process finished
            }
        };

        controlPoint.execute(getVolumeAction);
    }

    /**
     * Returns null when the service, its Volume state variable or that variable's allowed range is
     * absent; otherwise the range comes straight from the service description, with no network
     * call.
     */
    public ValueRange getVolumeRange() {
        Service service = findService();
        if (service == null)
            return null;

        StateVariable volume = service.getStateVariable(volumeName);
        if (volume == null)
            return null;

        StateVariableAllowedValueRange allowedRange = volume.getTypeDetails().getAllowedValueRange();
        if (allowedRange == null)
            return null;

        // The long bounds are narrowed to int. For example, a range of 0..100 with step 1 gives
        // ValueRange(0, 100, 1).
        int min = (int)allowedRange.getMinimum();
        int max = (int)allowedRange.getMaximum();
        int step = (int)allowedRange.getStep();

        return new ValueRange(min, max, step);
    }
}
