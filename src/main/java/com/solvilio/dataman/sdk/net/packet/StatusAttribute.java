/*
 * A new instance differs from a plain Attribute only by type 42.
 */
package com.solvilio.dataman.sdk.net.packet;

/**
 * Attribute with type 42; no payload is set here.
 */
public class StatusAttribute extends Attribute {

	public StatusAttribute() {
		type = 42;
	}
}
