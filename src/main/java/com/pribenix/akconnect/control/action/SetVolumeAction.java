/*
 * Sets a renderer's volume with SetVolumeCommand and reports back to the caller only through
 * onError.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.rendering.SetVolumeCommand;

import org.fourthline.cling.controlpoint.ControlPoint;

public class SetVolumeAction extends AsyncAction<Void>{

    /**
     * Sent as given with no clamping here, so e.g. 150 reaches SetVolumeCommand unchanged.
     */
    private final int volume;

    public SetVolumeAction(Context context, ControlPoint controlPoint, DeviceInfo dev, int volume, Callback2<Void> callback) {
        super(context, controlPoint, dev, callback);
        this.volume = volume;
    }

    @Override
    protected ActionController createAction() {
        final SetVolumeCommand action = new SetVolumeCommand(getContext(),getControlPoint(),getDevice(),volume);
        // Only onFailure is overridden, and this class never calls onSuccess, so the caller gets
        // no completion callback from it.
        action.setCallback(new ActionCallback2() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Void> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    if(errorCode != 0){
                        // A zero code produces a null ApiError.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(SetVolumeAction.this, error,userData);
                }
            }
        });
        return action;
    }

}
