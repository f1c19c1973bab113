package com.solvilio.dataman.sdk.x.packet;

public class AddressPacket extends Packet {

  public AddressPacket() {
    this.type = 0x08;
  }
}
