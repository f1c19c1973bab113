package com.solvilio.dataman.quicksetup.discovery;

import com.solvilio.dataman.sdk.net.packet.QueryPacket;

/**
 * Discovery request packet with the version request bit (0x40) set.
 */

public class DiscoveryRequest extends QueryPacket {

    /**
     * Only bit 0x40 is added; the other version bits set by QueryPacket are kept.
     */
    public DiscoveryRequest() {
        // Set the version request bit
        version |= 0x40;
    }
}
