/*
 * Type 0x09 packet with a MAC attribute followed by credentials; a null or empty user becomes
 * "admin" and a null password becomes the empty string.
 */
package com.solvilio.dataman.sdk.net.packet;

public class CredentialsPacket extends Packet {

  public CredentialsPacket() {
    this.type = 0x09;
  }

  public CredentialsPacket(byte[] mac, String user, String password) {
    this();

    this.attributes.add(new MacAttribute(mac));

    if (user == null || user.isEmpty()) {
      user = "admin";
    }

    if (password == null) {
      password = "";
    }

    this.attributes.add(new CredentialsAttribute(user, password));
  }
}
