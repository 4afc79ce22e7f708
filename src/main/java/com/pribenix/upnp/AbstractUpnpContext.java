/*
 * Base for an object that holds an Android Context and a UpnpConfig, and builds its collaborators
 * through factory methods. The constructor stores both, sets the SAX driver property and then
 * calls the factories in a fixed order: control point, media store, router, HTTP client, stream
 * transport. Because these run inside the base constructor, subclass overrides execute before the
 * subclass's own fields and constructor body are set up.
 */
package com.pribenix.upnp;

import android.content.Context;

import com.pribenix.upnp.media.MediaController;
import com.pribenix.upnp.server.filter.RequestFilter;
import com.pribenix.upnp.server.handler.MediaHandler;
import com.pribenix.upnp.marker.Marker;
import com.pribenix.upnp.uri.UpnpConfig;

public abstract class AbstractUpnpContext implements UpnpHost {
    protected Context context = null;
    protected UpnpConfig registry = null;
    protected ControlPointAccess controlPoint = null;
    protected MediaController mediaStore = null;
    protected MediaHandler router = null;
    protected Marker httpClient = null;
    protected RequestFilter streamTransport = null;

    public AbstractUpnpContext(Context context, UpnpConfig settings) {
        this.context = context;
        this.registry = settings;

        // JVM-wide property naming the SAX2 driver class that XMLReaderFactory uses; it is set
        // before any factory runs.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");

        this.controlPoint = createControlPoint();
        this.mediaStore = createMediaStore();
        this.router = createRouter();
        this.httpClient = createHttpClient();
        this.streamTransport = createStreamTransport();
    }

    protected abstract MediaController createMediaStore();

    protected abstract MediaHandler createRouter();

    protected abstract Marker createHttpClient();

    protected abstract RequestFilter createStreamTransport();

    /**
     * Default control point; it receives this object before construction has finished.
     */
    protected ControlPointAccess createControlPoint() {
        return new UpnpServiceManager(context, this);
    }

    @Override
    public UpnpConfig getSettings() {
        return registry;
    }

    @Override
    public ControlPointAccess getController() {
        return controlPoint;
    }

    @Override
    public MediaController getMediaManager() {
        return mediaStore;
    }
}
