/*
 * Asks a device's AVTransport service for its transport state and status and passes them to a
 * TransportInfoCallback. executeAction submits a library GetTransportInfo request to the control
 * point. On a response, the delivering thread calls onTransportInfo directly, then posts a null
 * failure, so the base class calls onFailure with code 0 and quits the loop. A device error
 * instead posts the invocation's failure, so its code and message reach onFailure.
 */
package com.pribenix.upnp.action.avtransport;

import android.content.Context;

import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;

import java.util.Locale;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;

public class GetTransportInfoThread extends ActionThread<TransportInfoCallback> {

    private final String serviceType = "AVTransport";
    private final String actionName = "GetTransportInfo";

    /**
     * When true and logging is enabled, each response logs the transport state and status.
     */
    private boolean verbose = false;

    public GetTransportInfoThread(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super(context, controlPoint, device);
    }

    @Override
    protected void executeAction() {
        // Same checks as isReady in run; any miss ends the action with code 0.
        if(context == null || controlPoint == null || device == null) {
            postFailure(null);
        } else {

            Service service = findService();
            Action action = findAction();
            if(service == null || action == null) {
                postFailure(null);
            } else {
                GetTransportInfo getTransportInfoAction = new GetTransportInfo(service) {

                    @Override
                    public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {
                        // Null after a cancel or after the loop has ended, so late responses are
                        // dropped.
                        if(looper != null) {
                            if(verbose && LogUtil.isEnabled() && transportInfo != null) {
                                TransportState transportState = transportInfo.getCurrentTransportState();
                                TransportStatus transportStatus = transportInfo.getCurrentTransportStatus();
                                // Either value may be null, so each is logged as its enum name or
                                // as "(null)".
                                LogUtil.debug(tag, "getTransportInfoActionCallback", String.format(Locale.US,
                                        "TransportState: %s, TransportStatus: %s",
                                        (transportState != null ? transportState.name() : "(null)"),
                                        (transportStatus != null ? transportStatus.name() : "(null)")));
                            }

                            if(callback != null) {
                                // Called on the thread that delivered the response, while
                                // onFailure arrives on this action thread.
                                callback.onTransportInfo(device, transportInfo, userData);
                            }

                            // Ends the thread after a success; onFailure follows with code 0 and
                            // no message.
                            postFailure(null);
                        }
                    }

                    @Override
                    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                        if(looper != null) {
                            // Carries the device's error code and message to onFailure.
                            postFailure(invocation.getFailure());
                        }
                    }
                };

                // Asynchronous; returns before the device replies.
                controlPoint.execute(getTransportInfoAction);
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
