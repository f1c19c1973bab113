package com.solvilio.dataman.quicksetup.discovery;

import com.solvilio.dataman.sdk.net.packet.CredentialsPacket;

/**
 * Credentials packet with the version request bit 0x40 added after construction.
 */
public class NamedRequest extends CredentialsPacket {

    public NamedRequest(byte[] controlMessage, String serialNumber, String mac) {
        super(controlMessage, serialNumber, mac);
        version |= 0x40;
    }
}
