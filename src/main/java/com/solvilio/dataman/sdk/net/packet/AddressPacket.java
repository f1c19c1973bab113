/*
 * Packet of type 0x08 with no attributes of its own; Packet.parse builds it for type 8.
 */
package com.solvilio.dataman.sdk.net.packet;

public class AddressPacket extends Packet {

  public AddressPacket() {
    this.type = 0x08;
  }
}
