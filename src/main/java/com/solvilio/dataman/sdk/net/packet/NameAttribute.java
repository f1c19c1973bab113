/*
 * Type 0x2D attribute holding UTF-8 text and offering no getter; a null text leaves the value
 * unset.
 */
package com.solvilio.dataman.sdk.net.packet;

public class NameAttribute extends Attribute {

  public NameAttribute() {
    this.type = 0x2D;
  }

  public void setText(String text) {
    try {
      this.value = text.getBytes("UTF-8");
    } catch (Exception e) {
    }
  }

  public NameAttribute(String text) {
    this();

    this.setText(text);
  }
}
