package com.solvilio.dataman.sdk.x.packet;

public class AckPacket extends Packet {

  public AckPacket() {
    this.type = 0x0A;
  }
}
