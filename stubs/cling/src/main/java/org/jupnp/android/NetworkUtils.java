/*
 * Stand-in for Cling's Android NetworkUtils, which the served fork lacks: the network the device
 * is connected on, or null. Relocated to org.fourthline.cling.android by the shade build.
 */
package org.jupnp.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Cling's also has isWifi, isEthernet and isMobile; only this lookup is here.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return networkInfo;
        }
        return null;
    }
}
