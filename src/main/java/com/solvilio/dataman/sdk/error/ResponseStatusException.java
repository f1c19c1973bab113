/*
 * Checked SDK exception; status 404 yields the message "Response status: 404".
 */
package com.solvilio.dataman.sdk.error;

public class ResponseStatusException extends SdkException {

	public ResponseStatusException(String message, int status) {
		super("Response status: " + status);
	}
}
