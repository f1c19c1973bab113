/*
 * Type 0x20 attribute carrying a port number as two big-endian bytes.
 */
package com.solvilio.dataman.sdk.net.packet;

public class PortAttribute extends Attribute {

  public PortAttribute() {
    this.type = 0x20;
  }

  // Big-endian 16-bit port
  public void setPort(int port) {
    this.value = new byte[2];
    // For example, 8080 gives 31 and 144 (0x1F, 0x90); ports above 65535 lose their high bits.
    this.value[0] = (byte)(port / 256);
    this.value[1] = (byte)(port % 256);
  }

  public int getPort() {
    // Needs a value of at least two bytes; only the first two are used.
    return ((this.value[0] & 0xFF) << 8) | (this.value[1] & 0xFF);
  }

  public PortAttribute(int port) {
    this();

    this.setPort(port);
  }
}
