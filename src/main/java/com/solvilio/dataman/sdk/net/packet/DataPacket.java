/*
 * Type 0x07 packet that carries its bytes in a type 0x21 attribute.
 */
package com.solvilio.dataman.sdk.net.packet;

public class DataPacket extends Packet {
  DataPacket() {
    // Packet.parse uses this constructor, so parsed attributes are appended after an empty one.
    this(new byte[] { });
  }

  public DataPacket(byte[] data) {
    this.type = 0x07;
    this.attributes.add(new MacAttribute(data));
  }
}
