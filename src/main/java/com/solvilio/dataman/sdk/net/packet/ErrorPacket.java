package com.solvilio.dataman.sdk.net.packet;

public class ErrorPacket extends Packet {

  public ErrorPacket() {
    this.type = 0x02;
  }
}
