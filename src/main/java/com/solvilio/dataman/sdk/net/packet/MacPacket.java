/*
 * Marker packet of type 0x06 with no attributes of its own; Packet.parse builds it for type 6.
 */
package com.solvilio.dataman.sdk.net.packet;

public class MacPacket extends Packet {

  public MacPacket() {
    this.type = 0x06;
  }
}
