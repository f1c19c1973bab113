/*
 * Builds a credentials packet, then ORs 0x40 into its version so the bits the parent constructor
 * set are kept.
 */
package com.solvilio.dataman.quicksetup.discovery;

import com.solvilio.dataman.sdk.net.packet.CredentialsPacket;

/**
 * Credentials packet with the version request bit 0x40 added after construction.
 */
public class CredentialsRequest extends CredentialsPacket {

    public CredentialsRequest(byte[] mac, String user, String password) {
        super(mac, user, password);
        version |= 0x40;
    }
}
