/*
 * Walks the JVM's network interface list and returns on the first usable interface. A socket
 * failure is logged and treated as no network.
 */
package com.caldarel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is on a network, from its network interfaces, so that no Context is
 * needed.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up and has an address.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers a platform that returns no enumeration; the method then
            // returns false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up but has no address is skipped, as is loopback even when
                // it has one.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
