/*
 * Loads a media item into a renderer. The constructor converts a MediaItem to an AudioItem up
 * front, and createAction sends it with SetAVTransportUriThread. Failures are reported to the
 * caller through onError.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.library.DidlConverter;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.SetAVTransportUriThread;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.item.AudioItem;

public class SetAudioItemAction extends AsyncAction<Void> {

    /**
     * Converted once in the constructor, so every start sends the same item.
     */
    private final AudioItem item;

    public SetAudioItemAction(Context context, ControlPoint controlPoint, DeviceInfo dev, MediaItem content, Callback2<Void> callback) {
        super(context, controlPoint, dev, callback);
        item = DidlConverter.toAudioItem(content);
        // A failed conversion throws IllegalArgumentException during construction, so any instance
        // holds a non-null item and createAction always has one to send.
        if(item == null){
            throw new IllegalArgumentException("Invalid Item!");
        }
    }

    @Override
    protected ActionController createAction() {
        final SetAVTransportUriThread thread = new SetAVTransportUriThread(getContext(),getControlPoint(),getDevice(),item);
        thread.setCallback(new ActionCallback2() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<Void> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    if(errorCode != 0){
                        // Code 0 leaves the ApiError null.
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(SetAudioItemAction.this, error,userData);
                }
            }
        });
        return thread;
    }

}
