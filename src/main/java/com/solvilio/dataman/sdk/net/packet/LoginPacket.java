/*
 * Type 0x04 packet carrying MAC, address, IP settings, host name and credentials, in that order.
 */
package com.solvilio.dataman.sdk.net.packet;

import java.net.InetAddress;

public class LoginPacket extends Packet {

  LoginPacket() {
    this.type = 0x04;
  }

  public LoginPacket(byte[] mac, InetAddress address, IpSettingsAttribute.IpSettings settings, String name, String user, String password) {
    this();

    this.attributes.add(new MacAttribute(mac));
    this.attributes.add(new AddressAttribute(address));
    this.attributes.add(new IpSettingsAttribute(settings));
    this.attributes.add(new HostAttribute(name));

    // A null or empty user falls back to "admin", and a null password to the empty string, before
    // CredentialsAttribute scrambles them.
    if (user == null || user.isEmpty()) {
      user = "admin";
    }

    if (password == null) {
      password = "";
    }

    this.attributes.add(new CredentialsAttribute(user, password));
  }
}
