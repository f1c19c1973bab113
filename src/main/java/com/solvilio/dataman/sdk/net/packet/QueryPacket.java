/*
 * Its only effect is giving the packet type code 0x02.
 */
package com.solvilio.dataman.sdk.net.packet;

public class QueryPacket extends Packet {

  public QueryPacket() {
    this.type = 0x02;
  }
}
