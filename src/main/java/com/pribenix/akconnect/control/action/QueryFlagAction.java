/*
 * Reads a renderer's mute state with GetMuteCommand and passes it to the caller as a Boolean.
 * Failures are forwarded with an ApiError built from the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.rendering.GetMuteCommand;
import com.pribenix.upnp.rendering.MuteListener;

import org.fourthline.cling.controlpoint.ControlPoint;

/**
 * The generic type Boolean carries the mute flag received from the device.
 */
public class QueryFlagAction extends AsyncAction<Boolean> {

    public QueryFlagAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<Boolean> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final GetMuteCommand action = new GetMuteCommand(getContext(),getControlPoint(),getDevice());
        action.setCallback(new MuteListener() {

            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Boolean> callback = getCallback();


                if(callback != null){

                    ApiError error = null;
                    if(errorCode != 0){
                        // Code 0 leaves the ApiError null, so onError can arrive without one.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(QueryFlagAction.this,error,userData);
                }
            }

            @Override
            public void onMuteReceived(DeviceInfo deviceInfo, boolean flag, Object userData) {
                Callback2<Boolean> callback = getCallback();
                if(callback != null){
                    // The primitive flag is autoboxed to Boolean for the callback, so a success
                    // never delivers null.
                    callback.onSuccess(QueryFlagAction.this, flag,userData);
                }
            }
        });
        return action;
    }
}
