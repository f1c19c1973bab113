/*
 * Packs an IPv4 address into an int with the first octet in the lowest byte.
 */
package com.solvilio.dataman.quicksetup.discovery;

import java.net.InetAddress;

/**
 * Utility class for converting IPv4 InetAddress to int.
 */

public final class InetAddressConverter {

    public static int toIntAddress(InetAddress inetAddress) {
        byte[] array = inetAddress.getAddress();
        if (array.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address");
        }

        return (array[3] & 0xFF) << 24 |
               (array[2] & 0xFF) << 16 |
               (array[1] & 0xFF) << 8  |
                array[0] & 0xFF;
    }
}
