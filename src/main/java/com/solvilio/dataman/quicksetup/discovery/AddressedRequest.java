package com.solvilio.dataman.quicksetup.discovery;

import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.LoginPacket;

import java.net.InetAddress;

/**
 * This packet represents a login packet with the version request bit (0x40) set.
 */

public class AddressedRequest extends LoginPacket {

    public AddressedRequest(byte[] mac, InetAddress inetAddress, IpSettingsAttribute.IpSettings ipSettings, String name, String user, String password) {
        super(mac, inetAddress, ipSettings, name, user, password);
        // Set after super() so it survives whatever version LoginPacket assigns, keeping its other
        // bits.
        version |= 0x40;
    }
}
