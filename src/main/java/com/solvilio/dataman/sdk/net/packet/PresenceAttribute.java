/*
 * Type 0x29 attribute with no decoding of its own; Attribute.read gives it the raw payload.
 */
package com.solvilio.dataman.sdk.net.packet;

public class PresenceAttribute extends Attribute {

  public PresenceAttribute() {
    this.type = 0x29;
  }
}
