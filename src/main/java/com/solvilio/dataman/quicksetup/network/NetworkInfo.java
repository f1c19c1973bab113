/*
 * Scans the phone's network interfaces in the order the platform lists them and returns the first
 * usable IPv4 address as text, skipping interfaces that are down or loopback.
 */
package com.solvilio.dataman.quicksetup.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network details of this phone.
 */
public class NetworkInfo {
    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is none.
     */
    public static String getIpAddress() {
        try {
            // Collections.list throws NullPointerException when getNetworkInterfaces returns no
            // enumeration; the catch turns that, like a SocketException, into null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            return null;
        }
        return null;
    }
}
