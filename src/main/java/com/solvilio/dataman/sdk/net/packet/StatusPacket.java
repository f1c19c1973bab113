package com.solvilio.dataman.sdk.net.packet;

/**
 * Attribute with type 42; no payload is set here.
 */
public class StatusPacket extends Attribute {

	public StatusPacket() {
		type = 42;
	}
}
