/*
 * Finds the device's local IPv4 address by scanning network interfaces. It returns the first IPv4
 * address on the first interface that passes the filter, or null.
 */
package com.pribenix.akconnect.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ServiceNames {
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                // Skips loopback, virtual, down and point-to-point interfaces, and those with no
                // hardware address.
                if (networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp()
                        || networkInterface.isPointToPoint() || networkInterface.getHardwareAddress() == null) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress networkAddress = addresses.nextElement();
                    // Four address bytes means IPv4, so IPv6 addresses on the same interface are
                    // passed over.
                    if (networkAddress.getAddress().length == 4) {
                        return networkAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface qualifies or when the scan throws SocketException.
        return null;
    }
}
