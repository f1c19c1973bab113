/*
 * Type 0x01 attribute with no decoding of its own; Attribute.read gives it the raw payload.
 */
package com.solvilio.dataman.sdk.net.packet;

public class FlagAttribute extends Attribute {

  public FlagAttribute() {
    this.type = 0x01;
  }
}
