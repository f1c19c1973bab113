/*
 * Stores text as UTF-8 bytes under attribute type 0x27. A failing setText, such as with null,
 * leaves the old value, and getText returns null when decoding fails.
 */
package com.solvilio.dataman.sdk.net.packet;

public class FirmwareAttribute extends Attribute {

  public FirmwareAttribute() {
    this.type = 0x27;
  }

  public void setText(String text) {
    try {
      this.value = text.getBytes("UTF-8");
    } catch (Exception e) {
    }
  }

  public String getText() {
    try {
      return new String(this.value, "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }

  public FirmwareAttribute(String text) {
    this();

    this.setText(text);
  }
}
