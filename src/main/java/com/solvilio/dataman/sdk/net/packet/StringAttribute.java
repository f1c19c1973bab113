package com.solvilio.dataman.sdk.net.packet;

public class StringAttribute extends Attribute {

	public StringAttribute() {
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

	public StringAttribute(String newValue) {
		this();

		setString(newValue);
	}
}
