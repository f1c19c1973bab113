package com.solvilio.dataman.quicksetup.discovery;

import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.LoginPacket;

import java.net.InetAddress;

/**
 * This packet represents a login packet with the version request bit (0x40) set.
 */

public class AddressedRequest extends LoginPacket {

    public AddressedRequest(byte[] controlMessage, InetAddress inetAddress, IpSettingsAttribute.IpSettings ipSettings, String serialNumber, String mac, String deviceName) {
        super(controlMessage, inetAddress, ipSettings, serialNumber, mac, deviceName);
        // Set after super() so it survives whatever version LoginPacket assigns, keeping its other
        // bits.
        version |= 0x40;
    }
}
