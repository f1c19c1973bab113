/*
 * Type 0x25 attribute holding a model name as UTF-8 text.
 */
package com.solvilio.dataman.sdk.net.packet;

public class ModelAttribute extends Attribute {

  public ModelAttribute() {
    this.type = 0x25;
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

  public ModelAttribute(String text) {
    this();

    this.setText(text);
  }
}
