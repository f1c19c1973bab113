/*
 * Marker packet of type 0x0A with no attributes of its own; Packet.parse builds it for type 10.
 */
package com.solvilio.dataman.sdk.net.packet;

public class AckPacket extends Packet {

  public AckPacket() {
    this.type = 0x0A;
  }
}
