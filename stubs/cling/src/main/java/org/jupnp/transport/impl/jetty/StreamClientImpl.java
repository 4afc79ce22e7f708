/*
 * Stand-in for Cling's Jetty StreamClientImpl, which the served fork names
 * JettyStreamClientImpl. Relocated to org.fourthline.cling.transport.impl.jetty by the shade
 * build.
 */
package org.jupnp.transport.impl.jetty;

import org.jupnp.transport.spi.InitializationException;

public class StreamClientImpl extends JettyStreamClientImpl {

    public StreamClientImpl(StreamClientConfigurationImpl configuration) throws InitializationException {
        super(configuration);
    }
}
