/*
 * Sends a play command to a renderer through PlayThread, telling the caller about failures only.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.PlayThread;

import org.fourthline.cling.controlpoint.ControlPoint;

/**
 * Void result, since starting playback returns no data.
 */
public class PlayAction extends AsyncAction<Void>{

    public PlayAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<Void> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final PlayThread thread = new PlayThread(getContext(),getControlPoint(),getDevice());
        // Only onFailure is overridden here, and this class never calls onSuccess, so a successful
        // play produces no callback from it.
        thread.setCallback(new ActionCallback2() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Void> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    // A zero code means no ApiError is built, so onError receives null.
                    if(errorCode != 0){
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(PlayAction.this, error,userData);
                }
            }
        });
        return thread;
    }

}
