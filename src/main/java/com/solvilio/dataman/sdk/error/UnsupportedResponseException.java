/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class UnsupportedResponseException extends ResponseStatusException {

	public UnsupportedResponseException(String message, int status) {
		super(message, status);
	}
}
