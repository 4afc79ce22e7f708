/*
 * Sets a device's AVTransport URI to an audio item, sending the item's URI with DIDL metadata
 * built from the item, and reports the end through an ActionCallback2. executeAction checks its
 * inputs and takes the URI from the item's first resource. It then serialises the item as
 * DIDL-Lite and submits a library SetAVTransportURI call. A failed check or a metadata error ends
 * the action with code 0, and a success also ends it with code 0. A device error passes its code
 * and message to onFailure.
 */
package com.pribenix.upnp.action.avtransport;

import android.content.Context;

import com.pribenix.upnp.action.ActionCallback2;
import com.pribenix.upnp.action.ActionThread;
import com.pribenix.upnp.device.DeviceInfo;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.AudioItem;

public class SetAVTransportUriThread extends ActionThread<ActionCallback2> {

    private final String serviceType = "AVTransport";
    private final String actionName = "SetAVTransportURI";

    /**
     * Item to send; a null item ends the action with code 0.
     */
    private AudioItem item = null;

    public SetAVTransportUriThread(Context context, ControlPoint controlPoint, DeviceInfo device,   AudioItem item) {
        super(context, controlPoint, device);

        this.item = item;
    }

    @Override
    protected void executeAction() {
        // Repeats the readiness checks from run; any miss ends the action with code 0.
        if(context == null || controlPoint == null || device == null) {
            postFailure(null);
        } else if(item == null) {
            postFailure(null);
        } else {
            Service service = findService();
            Action action = findAction();
            if(service == null || action == null) {
                postFailure(null);
            } else {
                // Only the first resource is used; its value is the URI sent to the device.
                Res res = item.getFirstResource();
                if(res == null) {
                    postFailure(null);
                } else {
                    String uri = res.getValue();
                    // A null or empty URI ends the action without contacting the device.
                    if(uri == null || uri.isEmpty()) {
                        postFailure(null);
                    } else {
                        // The metadata describes just this one item, wrapped in a DIDL container.
                        DIDLContent didl = new DIDLContent();
                        didl.addObject(item);

                        String metadata = null;
                        DIDLParser parser = new DIDLParser();
                        try {
                            metadata = parser.generate(didl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            postFailure(null);
                            return;
                        }

                        SetAVTransportURI setAvtUriAction = new SetAVTransportURI(service, uri, metadata) {

                            @Override
                            public void success(ActionInvocation invocation) {
                                // The library's own success handling runs first.
                                super.success(invocation);
                                // Ignores responses that arrive after a cancel or after the loop
                                // has ended.
                                if(looper != null) {
                                    postFailure(null);
                                }
                            }

                            @Override
                            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                                if(looper != null) {
                                    postFailure(invocation.getFailure());
                                }
                            }
                        };

                        // Asynchronous; returns before the device replies.
                        controlPoint.execute(setAvtUriAction);
                    }
                }
            }
        }
    }

    @Override
    protected void onPrepared() {

    }

    @Override
    protected String getServiceType() {
        return serviceType;
    }

    @Override
    protected String getActionName() {
        return actionName;
    }

}
