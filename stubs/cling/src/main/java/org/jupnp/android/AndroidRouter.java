/*
 * Stand-in for Cling's AndroidRouter, which the served fork lacks: the fork's router, re-enabled
 * when Android reports a connectivity change, until unregisterBroadcastReceiver() is called.
 * Relocated to org.fourthline.cling.android by the shade build.
 */
package org.jupnp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;
import org.jupnp.transport.spi.InitializationException;

public class AndroidRouter extends RouterImpl {

    private final Context context;
    private BroadcastReceiver connectivityReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration,
                         ProtocolFactory protocolFactory,
                         Context context) throws InitializationException {
        super(configuration, protocolFactory);
        this.context = context;
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                try {
                    // Any connectivity broadcast restarts the router here, whatever the network;
                    // Cling's router checks the network type and holds Wi-Fi and multicast locks,
                    // which this stub never takes.
                    disable();
                    enable();
                } catch (RouterException e) {
                    handleStartFailure(new InitializationException(e.toString(), e));
                }
            }
        };
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterBroadcastReceiver() {
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
}
