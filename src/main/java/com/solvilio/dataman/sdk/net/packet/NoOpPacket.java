package com.solvilio.dataman.sdk.net.packet;

/**
 * Attribute with type 0 and no payload set here.
 */
public class NoOpPacket extends Attribute {

	public NoOpPacket() {
		type = 0;
	}
}
