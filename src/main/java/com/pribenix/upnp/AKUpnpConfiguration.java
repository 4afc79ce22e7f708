/*
 * Adjusts the Cling Android UPnP configuration so that local addresses are chosen by
 * LenientAddressFactory, HTTP requests go through a Jetty stream client whose User-Agent names the
 * Android release, and alive announcements repeat every five minutes.
 */
package com.pribenix.upnp;

import android.os.Build;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.ServerClientTokens;
import org.fourthline.cling.transport.impl.jetty.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.StreamClientImpl;
import org.fourthline.cling.transport.spi.NetworkAddressFactory;
import org.fourthline.cling.transport.spi.StreamClient;

public class AKUpnpConfiguration extends AndroidUpnpServiceConfiguration {
    public AKUpnpConfiguration(int streamListenPort) {
        super(streamListenPort);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort) {
        return new LenientAddressFactory(streamListenPort);
    }

    @Override
    public StreamClient createStreamClient() {
        // The 30 is the client's request timeout in seconds; the User-Agent is built from the UPnP
        // version the stack passes in, with the OS fixed to Android.
        return new StreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService(),
                30) {
            @Override
            public String getUserAgentValue(int majorVersion, int minorVersion) {
                ServerClientTokens tokens = new ServerClientTokens(majorVersion, minorVersion);
                tokens.setOsName("Android");
                tokens.setOsVersion(Build.VERSION.RELEASE);
                return tokens.toString();
            }
        });
    }

    @Override
    public int getAliveIntervalMillis() {
        // 300000 ms is five minutes between alive announcements.
        return 300000;
    }
}
