/*
 * Type 0x26 attribute holding a serial number as UTF-8 text, handled the same way as the other
 * text attributes.
 */
package com.solvilio.dataman.sdk.net.packet;

public class SerialAttribute extends Attribute {

	public SerialAttribute() {
		// 38 is 0x26, the code Attribute.read maps to this class, so the two must stay in step.
		type = 38;
	}

	/**
	 * Any exception is swallowed, so a null string leaves the payload unchanged.
	 */
	public void setText(String newValue) {

		try {
			value = newValue.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing when the payload can't be decoded.
	 */
	public String getText() {

		try {
			return new String(value, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public SerialAttribute(String newValue) {
		this();

		setText(newValue);
	}
}
