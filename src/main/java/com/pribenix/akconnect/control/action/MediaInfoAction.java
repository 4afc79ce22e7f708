/*
 * Asks a renderer for its current media info and delivers it to the caller as a TrackInfo, wrapped
 * in a MediaInfoWrapper. Failures are forwarded with an ApiError built from the error code.
 */
package com.pribenix.akconnect.control.action;

import android.content.Context;

import com.pribenix.akconnect.playback.MediaInfoWrapper;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.action.ActionController;
import com.pribenix.upnp.action.avtransport.GetMediaInfoThread;
import com.pribenix.upnp.action.avtransport.MediaInfoCallback;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.support.model.MediaInfo;

/**
 * The caller receives TrackInfo; MediaInfoWrapper adapts the library's MediaInfo to that type.
 */
public class MediaInfoAction extends AsyncAction<TrackInfo>{


    public MediaInfoAction(Context context, ControlPoint controlPoint, DeviceInfo dev, Callback2<TrackInfo> callback) {
        super(context, controlPoint, dev, callback);
    }

    @Override
    protected ActionController createAction() {
        final GetMediaInfoThread action = new GetMediaInfoThread(getContext(),getControlPoint(),getDevice());
        action.setCallback(new MediaInfoCallback() {
            @Override
            public void onFailure(DeviceInfo deviceInfo, int errorCode, String errorDescription, Object userData) {
                Callback2<TrackInfo> callback = getCallback();

                ApiError error = null;
                // Code 0 leaves the error null, so the caller gets onError without details.
                if(errorCode != 0){
                    error = new ApiError(errorCode, errorDescription);
                }

                // With no callback registered, the failure is dropped and reported nowhere else.
                if(callback != null){
                    callback.onError(MediaInfoAction.this, error,userData);
                }
            }

            @Override
            public void onMediaInfo(DeviceInfo deviceInfo, MediaInfo mediaInfo, Object userData) {
                Callback2<TrackInfo> callback = getCallback();
                if(callback != null){
                    // Each response builds a new wrapper around the MediaInfo exactly as the
                    // library delivered it.
                    callback.onSuccess(MediaInfoAction.this, new MediaInfoWrapper(mediaInfo),userData);
                }
            }
        });
        return action;
    }

}
