/*
 * Stand-in for Cling's AndroidUpnpServiceConfiguration, which the served fork lacks: the fork's
 * default configuration on a fixed stream port, with the one-argument address-factory hook that
 * Cling subclasses override. Relocated to org.fourthline.cling.android by the shade build.
 */
package org.jupnp.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration(int streamListenPort) {
        super(streamListenPort);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return createNetworkAddressFactory(streamListenPort);
    }

    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
        return new AndroidNetworkAddressFactory(streamListenPort);
    }
}
