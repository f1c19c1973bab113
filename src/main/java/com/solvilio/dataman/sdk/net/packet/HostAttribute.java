/*
 * Type 0x22 attribute holding a host name as UTF-8 text.
 */
package com.solvilio.dataman.sdk.net.packet;

public class HostAttribute extends Attribute {

  public HostAttribute() {
    this.type = 0x22;
  }

  public void setText(String text) {
    try {
      // A null text throws inside the try and leaves value as it was.
      this.value = text.getBytes("UTF-8");
    } catch (Exception e) {
    }
  }

  public String getText() {
    try {
      // A null value throws here, so the getter returns null.
      return new String(this.value, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  public HostAttribute(String text) {
    this();

    this.setText(text);
  }
}
