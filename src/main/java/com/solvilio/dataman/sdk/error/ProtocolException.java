/*
 * Checked SDK exception that passes its caller-given message straight through.
 */
package com.solvilio.dataman.sdk.error;

public class ProtocolException extends SdkException {

	public ProtocolException(String message) {
		super(message);
	}

}
