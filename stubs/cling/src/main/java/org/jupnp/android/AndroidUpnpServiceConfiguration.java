/*
 * Stand-in for Cling's AndroidUpnpServiceConfiguration, which the served fork lacks: the fork's
 * default configuration on a fixed stream port, with the one-argument address-factory hook that
 * Cling subclasses override, and a stream server that really listens on that port (see
 * ListeningServletContainer) and a stream client (the fork's default has no client configuration).
 * Relocated to org.fourthline.cling.android by the shade build.
 */
package org.jupnp.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.impl.jetty.ListeningServletContainer;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.jetty.StreamClientImpl;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    /**
     * Cling's class also has a no-argument constructor on port 0, a SAX service descriptor binder
     * and a longer registry maintenance interval, none of which this stub has.
     */
    public AndroidUpnpServiceConfiguration(int streamListenPort) {
        // The fork's public constructors refuse to run on Android; this is the Android one.
        super(streamListenPort, NetworkAddressFactoryImpl.DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return createNetworkAddressFactory(streamListenPort);
    }

    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
        return new AndroidNetworkAddressFactory(streamListenPort);
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                new ListeningServletContainer(), networkAddressFactory.getStreamListenPort()));
    }

    @Override
    public StreamClient createStreamClient() {
        return new StreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
    }
}
