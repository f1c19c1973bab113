/*
 * Marker packet of type 0x05 with no attributes of its own; Packet.parse builds it for type 5.
 */
package com.solvilio.dataman.sdk.net.packet;

public class AuthPacket extends Packet {

  public AuthPacket() {
    this.type = 0x05;
  }
}
