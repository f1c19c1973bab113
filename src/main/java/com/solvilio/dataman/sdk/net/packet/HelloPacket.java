/*
 * Type 0x00 packet, built either empty or with one MAC attribute.
 */
package com.solvilio.dataman.sdk.net.packet;

public class HelloPacket extends Packet {
  public HelloPacket() {
    this.type = 0x00;
  }

  public HelloPacket(byte[] mac) {
    this();
    this.attributes.add(new MacAttribute(mac));
  }
}
