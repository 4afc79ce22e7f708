/*
 * Lists the children of one container on a UPnP media server and hands them to the caller as
 * ContentObjects. createAction wires a ChildBrowseCommand to a listener. On results, the listener
 * converts each DIDL object using the device's UDN. On failure, it forwards an ApiError built from
 * the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.library.DidlConverter;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.browse.ChildBrowseCommand;
import com.pribenix.upnp.browse.ChildBrowseListener;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.DIDLObject;

public class BrowseAction extends AsyncAction<List<ContentObject>>{

    /**
     * Id of the container to browse, passed unchanged to ChildBrowseCommand on every start.
     */
    private final String containerId;

    public BrowseAction(Context context, ControlPoint controlPoint, DeviceInfo dev, String containerId, Callback2<List<ContentObject>> callback) {
        super(context, controlPoint, dev, callback);
        this.containerId = containerId;
    }

    @Override
    protected ActionController createAction() {
        final ChildBrowseCommand action = new ChildBrowseCommand(getContext(),getControlPoint(),getDevice(),containerId,false);
        action.setCallback(new ChildBrowseListener() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<List<ContentObject>> callback = getCallback();
                if(callback != null){
                    ApiError error = null;
                    // An error code of 0 yields a null ApiError, so onError can arrive with no
                    // error object.
                    if(errorCode != 0){
                        error = new ApiError(errorCode, errorDescription);
                    }
                    callback.onError(BrowseAction.this, error,userData);
                }
            }

            @Override
            public void onChildrenBrowsed(DeviceInfo deviceInfo, List<DIDLObject> objects, Object userData) {
                List<ContentObject> result = new ArrayList<ContentObject>();
                for(DIDLObject object : objects){
                    // Null entries, and objects the converter turns into null, are dropped, so the
                    // result may be shorter than the input list.
                    if(object != null){
                        ContentObject item = DidlConverter.convert(object,deviceInfo.getUdn());
                        if(item != null){
                            result.add(item);
                        }
                    }
                }

                // When nothing survives conversion, neither onSuccess nor onError is called. E.g.
                // a container whose three objects all convert to null leaves the caller with no
                // callback at all.
                if(!result.isEmpty()){
                    Callback2<List<ContentObject>> callback = getCallback();
                    if(callback != null){
                        callback.onSuccess(BrowseAction.this,result,userData);
                    }
                }
            }
        });
        return action;
    }


}
