/*
 * Queries a media server's search capabilities through SearchCapabilitiesCommand. It passes on, as
 * a Boolean, the value the listener reports as hasSearch. Failures reach the caller as onError
 * with an ApiError built from the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.browse.SearchCapabilitiesCommand;
import com.pribenix.upnp.browse.SearchCapabilitiesListener;

import org.fourthline.cling.controlpoint.ControlPoint;

/**
 * The result type is Boolean because only a yes or no answer is forwarded.
 */
public class SearchCapabilitiesAction extends AsyncAction<Boolean>{



    public SearchCapabilitiesAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<Boolean> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final SearchCapabilitiesCommand action = new SearchCapabilitiesCommand(getContext(),getControlPoint(),getDevice());
        action.setCallback(new SearchCapabilitiesListener() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Boolean> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    if(errorCode != 0){
                        // Code 0 gives a null error, so onError may carry nothing.
                        error = new ApiError(errorCode, errorDescription);
                    }
                    callback.onError(SearchCapabilitiesAction.this, error,userData);
                }
            }

            @Override
            public void onSearchCapabilities(DeviceInfo deviceInfo, boolean hasSearch, Object userData) {
                Callback2<Boolean> callback = getCallback();
                if(callback != null){
                    // hasSearch is boxed and forwarded as is. A false answer is a success, not an
                    // error, so callers must check the value itself.
                    callback.onSuccess(SearchCapabilitiesAction.this, hasSearch,userData);
                }
            }
        });
        return action;
    }

}
