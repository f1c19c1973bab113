/*
 * Type 0x21 attribute holding raw bytes, with a colon-separated hex view.
 */
package com.solvilio.dataman.sdk.net.packet;

public class MacAttribute extends Attribute {

  public MacAttribute() {
    this(new byte[] {});
  }

  public String toMacString() {
    StringBuilder builder = new StringBuilder(18);
    if (value != null) {
      for (byte b : value) {
        if (builder.length() > 0) {
          builder.append(':');
        }
        // Bytes 00 1A FF give "00:1a:ff"; %02x prints a byte as two lowercase digits, treating
        // negative bytes as unsigned.
        builder.append(String.format("%02x", b));
      }
    }
    return builder.toString();
  }

  public byte[] getValue() {
    // Returns the stored array itself, so changes to it alter the attribute.
    return this.value;
  }

  public MacAttribute(byte[] value) {
    this.type = 0x21;
    this.value = value;
  }
}
