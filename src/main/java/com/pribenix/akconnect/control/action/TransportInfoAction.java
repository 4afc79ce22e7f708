/*
 * Requests a renderer's transport info with GetTransportInfoThread and delivers it to the caller
 * as a PlaybackInfo, wrapped in a TransportInfoWrapper. Failures are forwarded with an ApiError
 * built from the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.playback.TransportInfoWrapper;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.GetTransportInfoThread;
import com.pribenix.upnp.action.avtransport.TransportInfoCallback;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.TransportInfo;

/**
 * The caller sees the PlaybackInfo type, not the library's TransportInfo class.
 */
public class TransportInfoAction extends AsyncAction<PlaybackInfo> {


    public TransportInfoAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<PlaybackInfo> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final GetTransportInfoThread thread = new GetTransportInfoThread(getContext(),getControlPoint(),getDevice());
        thread.setCallback(new TransportInfoCallback() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<PlaybackInfo> callback = getCallback();
                if(callback != null){

                    ApiError error = null;
                    // Code 0 leaves the error null, so onError may carry no error object.
                    if(errorCode != 0){
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(TransportInfoAction.this,error,userData);
                }
            }

            @Override
            public void onTransportInfo(DeviceInfo deviceInfo, TransportInfo transportInfo, Object userData) {
                Callback2<PlaybackInfo> callback = getCallback();
                // A null TransportInfo produces no callback at all, so the caller hears of neither
                // success nor error in that case.
                if(callback != null && transportInfo != null){
                    // A new wrapper is built around each response.
                    callback.onSuccess(TransportInfoAction.this,new TransportInfoWrapper(transportInfo),userData);
                }
            }
        });
        return thread;
    }

}
