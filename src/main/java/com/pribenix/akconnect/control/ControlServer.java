/*
 * Configures the UPnP side with fixed values. The port is 50000 and the web server port is 50001,
 * and it is always enabled. Its path is the device's local IP address, and its URI builder is
 * constructed with 50001. No resource or auxiliary provider is created.
 */
package com.pribenix.akconnect.control;

import android.content.Context;

import com.pribenix.akconnect.util.ServiceNames;
import com.pribenix.upnp.uri.AuxProvider;
import com.pribenix.upnp.uri.BaseUpnpConfig;
import com.pribenix.upnp.uri.MediaUriBuilder;
import com.pribenix.upnp.uri.PathProvider;
import com.pribenix.upnp.uri.ResourceProvider;
import com.pribenix.upnp.uri.UriBuilder;

public class ControlServer extends BaseUpnpConfig {

    public ControlServer(Context context) {
        super(context);
    }


    @Override
    protected UriBuilder createUriBuilder() {
        return new EventHandler();
    }

    @Override
    protected PathProvider createPathProvider() {
        // The context is handed on, but NameProvider never reads it; only the local IP lookup
        // decides the path.
        return new NameProvider(context);
    }

    @Override
    protected ResourceProvider createResourceProvider() {
        return null;
    }

    @Override
    protected AuxProvider createAuxProvider() {
        return null;
    }

    @Override
    public int getPort() {
        return 50000;
    }

    @Override
    public int getWebServerPort() {
        return 50001;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private class NameProvider implements PathProvider {

        private final Context context;

        NameProvider(Context context) {
            this.context = context;
        }

        @Override
        public String getPath() {
            // Looked up on every call, so a changed network address shows up the next time the
            // path is requested.
            return ServiceNames.getLocalIpAddress();
        }
    }

    private class EventHandler extends MediaUriBuilder {
        EventHandler() {
            // Uses the same number that getWebServerPort returns, so changing one without the
            // other makes them disagree.
            super(50001);
        }
    }

}
