/*
 * Limits the local addresses the Cling stack will use to non-loopback IPv4 addresses, and, when
 * useAddresses is non-empty, to the IPs it lists. For each accepted address it writes the numeric
 * IP into the InetAddress's cached hostName field through reflection, so a later getHostName
 * returns the IP without a lookup. If that write cannot be done, the address is treated as
 * unusable.
 */
package com.pribenix.upnp;

import com.pribenix.upnp.log.LogUtil;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.fourthline.cling.android.AndroidNetworkAddressFactory;

class LenientAddressFactory extends AndroidNetworkAddressFactory {
    private final String logTag = LogUtil.getTag(getClass());

    LenientAddressFactory(final int streamListenPort) {
        super(streamListenPort);
    }

    @Override
    protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
        boolean valid = false;
        if (!(address instanceof Inet4Address)) {
            if (LogUtil.isEnabled()) {
                LogUtil.warn(logTag, (new StringBuilder()).append("Skipping unsupported non-IPv4 address: ").append(address).toString());
            }
        } else if (address.isLoopbackAddress()) {
            if (LogUtil.isEnabled()) {
                LogUtil.warn(logTag, (new StringBuilder()).append("Skipping loopback address: ").append(address).toString());
            }
        } else if (useAddresses.size() > 0 && !useAddresses.contains(address.getHostAddress())) {
            if (LogUtil.isEnabled()) {
                LogUtil.warn(logTag, (new StringBuilder()).append("Skipping unwanted address: ").append(address).toString());
            }
        } else {
            String ip = address.getHostAddress();

            try {
                Field hostAddr = null;
                Object hostObj = null;

                // Runtimes that keep the hostname in a holder object are tried first; the field on
                // InetAddress itself is the fallback when no holder field exists. Any other
                // reflection failure reaches the outer catch.
                try {
                    final Field ifaddr = InetAddress.class.getDeclaredField("holder");
                    ifaddr.setAccessible(true);
                    final Object obj = ifaddr.get(address);
                    hostAddr = obj.getClass().getDeclaredField("hostName");
                    hostObj = obj;
                } catch (NoSuchFieldException e) {
                    hostAddr = InetAddress.class.getDeclaredField("hostName");
                    hostObj = address;
                }

                if (hostAddr != null && hostObj != null && ip != null) {
                    hostAddr.setAccessible(true);
                    hostAddr.set(hostObj, ip);
                    valid = true;
                }
            } catch (Exception e) {
                if (LogUtil.isEnabled()) {
                    LogUtil.error(logTag, "Failed injecting hostName to work around Android InetAddress DNS bug: " + address);
                    e.printStackTrace();
                }
            }
        }
        return valid;
    }
}
