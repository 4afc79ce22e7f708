/*
 * Stand-in for the UPnP devices on a home network (a media server, a renderer): one UPnP stack
 * of its own per device, on the served fork (the relocated Cling stand-in), with an HTTP server
 * for descriptions, control and events on an ephemeral port of the first network interface.
 */
package stubs.upnp;

import java.net.InetAddress;
import java.util.List;

import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.meta.LocalDevice;

public class DeviceHost {

    private UpnpServiceImpl upnpService;

    /** Starts a stack and announces the device on it. */
    public void start(LocalDevice device) throws Exception {
        // The Cling stand-in's configuration: a stream server that listens, on an ephemeral port.
        upnpService = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration(0));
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
