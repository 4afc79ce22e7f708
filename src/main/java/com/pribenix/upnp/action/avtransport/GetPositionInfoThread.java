/*
 * Asks a device's AVTransport service for the playback position and passes it to a
 * PositionInfoCallback. executeAction submits a library GetPositionInfo request. On a response,
 * the delivering thread calls onPositionInfo directly, then posts a null failure, so the base
 * class calls onFailure with code 0 and quits the loop. A device error instead posts the
 * invocation's failure, whose code and message reach onFailure.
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
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.model.PositionInfo;

public class GetPositionInfoThread extends ActionThread<PositionInfoCallback> {

    private final String serviceType = "AVTransport";
    private final String actionName = "GetPositionInfo";

    /**
     * When true and logging is enabled, each response logs the relative time against the track
     * duration.
     */
    private boolean verbose = false;

    public GetPositionInfoThread(Context context, ControlPoint controlPoint, DeviceInfo device) {
        super(context, controlPoint, device);
    }

    @Override
    protected void executeAction() {
        // Same checks as isReady in run; a miss ends the action with code 0.
        if(context == null || controlPoint == null || device == null) {
            postFailure(null);
        } else {
            Service service = findService();
            Action action = findAction();
            if(service == null || action == null) {
                postFailure(null);
            } else {
                GetPositionInfo getPositionInfoAction = new GetPositionInfo(service) {

                    @Override
                    public void received(ActionInvocation actionInvocation, PositionInfo positionInfo) {
                        // Null once the action is cancelled or finished, so late responses are
                        // ignored.
                        if(looper != null) {
                            if(verbose && LogUtil.isEnabled() && positionInfo != null) {
                                // Logs the relative time, then the track duration, separated by a
                                // slash.
                                LogUtil.debug(tag, "getPositionInfoActionCallback", String.format(Locale.US, "%s / %s",
                                        positionInfo.getRelTime(), positionInfo.getTrackDuration()));
                            }

                            if(callback != null) {
                                // Runs on the thread that delivered the response, not on this
                                // action thread.
                                callback.onPositionInfo(device, positionInfo, userData);
                            }

                            // Ends the thread after a success, so onFailure follows with code 0.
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

                // Asynchronous; results come back through received or failure.
                controlPoint.execute(getPositionInfoAction);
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
