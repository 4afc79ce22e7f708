/*
 * Moves a renderer's playback to a given position with SeekThread, reporting back to the caller
 * only through onError.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.SeekThread;

import org.fourthline.cling.controlpoint.ControlPoint;

public class SeekAction extends AsyncAction<Void>{

    /**
     * Passed to SeekThread as given; this class does no range or sign check, so e.g. a negative
     * value goes through unchanged.
     */
    private final long position;

    public SeekAction(Context context, ControlPoint controlPoint, DeviceInfo dev, long position, Callback2<Void> callback) {
        super(context, controlPoint, dev, callback);
        this.position = position;
    }

    @Override
    protected ActionController createAction() {
        final SeekThread thread = new SeekThread(getContext(),getControlPoint(),getDevice(),position);
        thread.setCallback(new ActionCallback2() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Void> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    if(errorCode != 0){
                        // An error code of 0 yields a null ApiError.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(SeekAction.this, error,userData);
                }
            }
        });
        return thread;
    }

}
