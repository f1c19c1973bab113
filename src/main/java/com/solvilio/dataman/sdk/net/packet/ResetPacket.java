/*
 * Marker packet of type 0x0B with no attributes of its own; Packet.parse builds it for type 11.
 */
package com.solvilio.dataman.sdk.net.packet;

public class ResetPacket extends Packet {

  public ResetPacket() {
    this.type = 0x0B;
  }
}
