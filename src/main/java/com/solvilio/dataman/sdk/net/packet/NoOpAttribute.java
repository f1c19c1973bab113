/*
 * Its only effect is the type code 0 assigned in the constructor.
 */
package com.solvilio.dataman.sdk.net.packet;

/**
 * Attribute with type 0 and no payload set here.
 */
public class NoOpAttribute extends Attribute {

	public NoOpAttribute() {
		type = 0;
	}
}
