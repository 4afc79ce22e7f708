/*
 * Stand-in for Cling's AndroidNetworkAddressFactory, which the served fork lacks: the fork's
 * address factory on the given stream port. Relocated to org.fourthline.cling.android by the
 * shade build.
 */
package org.jupnp.android;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public AndroidNetworkAddressFactory(int streamListenPort) throws InitializationException {
        super(streamListenPort, DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT);
    }
}
