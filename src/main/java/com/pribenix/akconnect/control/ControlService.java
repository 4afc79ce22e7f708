/*
 * A MediaManager built from an Android context and a UPnP host, adding no behavior of its own.
 */
package com.pribenix.akconnect.control;

import android.content.Context;

import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.media.MediaManager;

public class ControlService extends MediaManager {

    public ControlService(Context context, UpnpHost host) {
        super(context, host);
    }

}
