/*
 * Reads a renderer's volume through GetVolumeCommand and hands it to the caller as an Integer.
 * Failures become onError with an ApiError built from the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.rendering.GetVolumeCommand;
import com.pribenix.upnp.rendering.VolumeListener;

import org.fourthline.cling.controlpoint.ControlPoint;

/**
 * Calling start again on this instance cancels an unfinished volume query first.
 */
public class QueryIntegerAction extends AsyncAction<Integer>{

    public QueryIntegerAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<Integer> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final GetVolumeCommand action = new GetVolumeCommand(getContext(),getControlPoint(),getDevice());
        action.setCallback(new VolumeListener() {
            @Override
            public void onVolumeReceived(DeviceInfo deviceInfo, int volume, Object userData) {
                Callback2<Integer> callback = getCallback();
                if(callback != null){
                    // The int volume is boxed as received, with no range check or scaling here, so
                    // the caller sees the device's own number.
                    callback.onSuccess(QueryIntegerAction.this, volume,userData);
                }
            }

            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Integer> callback = getCallback();
                if(callback != null){

                    ApiError error = null;
                    if(errorCode != 0){
                        // Zero means no ApiError is built, so onError gets null.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(QueryIntegerAction.this,error,userData);
                }
            }
        });
        return action;
    }
}
