/*
 * Supplies the UPnP context's factory hooks: the media store is a ControlService that gets this
 * context as its host, while the router, HTTP client and stream transport hooks all return null.
 */
package com.pribenix.akconnect.control;

import android.content.Context;

import com.pribenix.upnp.AbstractUpnpContext;
import com.pribenix.upnp.media.MediaController;
import com.pribenix.upnp.server.filter.RequestFilter;
import com.pribenix.upnp.server.handler.MediaHandler;
import com.pribenix.upnp.marker.Marker;
import com.pribenix.upnp.uri.UpnpConfig;

public class ControlManager extends AbstractUpnpContext {

    public ControlManager(Context context, UpnpConfig config) {
        super(context, config);
    }

    @Override
    protected MediaController createMediaStore() {
        // Passes itself as the UpnpHost, so the service works against this same context.
        return new ControlService(context, this);
    }

    @Override
    protected MediaHandler createRouter() {
        return null;
    }

    @Override
    protected Marker createHttpClient() {
        return null;
    }

    @Override
    protected RequestFilter createStreamTransport() {
        return null;
    }

}
