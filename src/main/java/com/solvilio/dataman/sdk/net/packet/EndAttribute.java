/*
 * Type 0x2C attribute with no decoding of its own; Attribute.read gives it the raw payload.
 */
package com.solvilio.dataman.sdk.net.packet;

public class EndAttribute extends Attribute {

  public EndAttribute() {
    this.type = 0x2C;
  }
}
