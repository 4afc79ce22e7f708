/*
 * Stand-in for the UPnP devices on a home network (a media server, a renderer): one UPnP stack
 * of its own per device, on the served fork (the relocated Cling stand-in), with an HTTP server
 * for descriptions, control and events on an ephemeral port of the first network interface.
 */
package stubs.upnp;

import java.net.InetAddress;
import java.util.List;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.transport.impl.ServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.ServletStreamServerImpl;
import org.fourthline.cling.transport.impl.jetty.JettyStreamClientImpl;
import org.fourthline.cling.transport.impl.jetty.ListeningServletContainer;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;
import org.fourthline.cling.transport.spi.StreamServer;

public class DeviceHost {

    private UpnpServiceImpl upnpService;

    /** Starts a stack and announces the device on it. */
    public void start(LocalDevice device) throws Exception {
        upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(0, 0, false) {
            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(
                        new ListeningServletContainer(), networkAddressFactory.getStreamListenPort()));
            }

            @Override
            public StreamClient createStreamClient() {
                return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()));
            }
        });
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
    }

    /** The address the stack serves on; the device's own HTTP content goes there too. */
    public InetAddress getAddress() throws Exception {
        List<NetworkAddress> addresses = upnpService.getRouter().getActiveStreamServers(null);
        return addresses.get(0).getAddress();
    }

    /** Says byebye for the device and stops the stack. */
    public void stop() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }
}
