/*
 * Searches a UPnP media server for objects of one music class under a given object id. Songs map
 * to the track class, artists to the artist class and albums to the album class. Each result is
 * converted with the device's UDN and passed to the caller; failures become an ApiError.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.library.DidlConverter;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.browse.SearchCommand;
import com.pribenix.upnp.browse.SearchListener;
import com.pribenix.upnp.browse.UpnpClass;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.DIDLObject;

public class BrowseByClassAction extends AsyncAction<List<ContentObject>> {

    /**
     * Only SONGS, ARTISTS and ALBUMS lead to a search; any other value makes createAction return
     * null.
     */
    private final BrowseCategory category;
    /**
     * Object id handed to SearchCommand together with the chosen class.
     */
    private final String objectId;

    public BrowseByClassAction(Context context, ControlPoint controlPoint, DeviceInfo dev, BrowseCategory category, String objectId, Callback2<List<ContentObject>> callback) {
        super(context, controlPoint, dev, callback);
        this.category = category;
        this.objectId = objectId;
    }

    @Override
    protected ActionController createAction() {
        UpnpClass upnpClass;

        if(category == BrowseCategory.SONGS){
            upnpClass = UpnpClass.MUSIC_TRACK;
        }
        else if(category == BrowseCategory.ARTISTS){
            upnpClass = UpnpClass.MUSIC_ARTIST;
        }
        else if(category == BrowseCategory.ALBUMS){
            upnpClass = UpnpClass.MUSIC_ALBUM;
        }
        else{
            // With no controller created, AsyncAction.start returns null and nothing is sent, so
            // an unsupported category never reaches the device.
            return null;
        }

        final SearchCommand action = new SearchCommand(getContext(),getControlPoint(),
                                                        getDevice(),upnpClass,objectId);
        action.setCallback(new SearchListener() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<List<ContentObject>> callback = getCallback();

                if(callback != null){

                    ApiError error = null;
                    // Code 0 is reported as a null error.
                    if(errorCode != 0){
                        error = new ApiError(errorCode, errorDescription);
                    }

                    callback.onError(BrowseByClassAction.this, error,userData);
                }
            }

            @Override
            public void onResults(DeviceInfo deviceInfo, List<DIDLObject> objects, Object userData) {
                List<ContentObject> result = new ArrayList<ContentObject>();

                for(DIDLObject obj : objects){
                    if(obj != null){
                        // Each non-null DIDL object contributes exactly one entry, so the list
                        // holds as many entries as there were non-null input objects.
                        result.add(DidlConverter.convert(obj, deviceInfo.getUdn()));
                    }
                }

                Callback2<List<ContentObject>> callback = getCallback();
                // onSuccess fires even for an empty list, e.g. a search with no matches gives the
                // caller an empty result rather than silence.
                if(callback != null){
                    callback.onSuccess(BrowseByClassAction.this, result,userData);
                }
            }
        });
        return action;
    }

}
