package com.solvilio.dataman.sdk.net.packet;

public class StringPacket extends Attribute {

	public StringPacket() {
		type = 38;
	}

	/**
	 * Any exception is swallowed, so a null string leaves the payload unchanged.
	 */
	public void setString(String newValue) {

		try {
			value = newValue.getBytes("UTF-8");
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing when the payload can't be decoded.
	 */
	public String getString() {

		try {
			return new String(value, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public StringPacket(String newValue) {
		this();

		setString(newValue);
	}
}
