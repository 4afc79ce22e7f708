/*
 * Fetches a renderer's current playback position and hands it to the caller as a TimeInfo, by
 * wrapping the library's PositionInfo in a PositionInfoWrapper. createAction wires
 * GetPositionInfoThread to a listener that forwards either the wrapped result or an error.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.playback.PositionInfoWrapper;
import com.pribenix.akconnect.model.error.TimeInfo;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.GetPositionInfoThread;
import com.pribenix.upnp.action.avtransport.PositionInfoCallback;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.PositionInfo;

/**
 * Calling start again on the same instance cancels any position request still running before a new
 * one is sent.
 */
public class PositionInfoAction extends AsyncAction<TimeInfo>{

    public PositionInfoAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<TimeInfo> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final GetPositionInfoThread action = new GetPositionInfoThread(getContext(),getControlPoint(),getDevice());
        action.setCallback(new PositionInfoCallback() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<TimeInfo> callback = getCallback();
                // With no callback, the failure is silently dropped; it is reported nowhere else.
                if(callback != null){

                    ApiError error = null;
                    if(errorCode != 0){
                        // Code 0 gives onError a null error.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(PositionInfoAction.this, error,userData);
                }
            }

            @Override
            public void onPositionInfo(DeviceInfo deviceInfo, PositionInfo positionInfo, Object userData) {
                Callback2<TimeInfo> callback = getCallback();
                if(callback != null){
                    // Each response builds a new wrapper around the PositionInfo as the library
                    // delivered it.
                    callback.onSuccess(PositionInfoAction.this,new PositionInfoWrapper(positionInfo),userData);
                }
            }
        });
        return action;
    }
}
