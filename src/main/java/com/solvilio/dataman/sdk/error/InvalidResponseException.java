/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class InvalidResponseException extends ResponseStatusException {

	public InvalidResponseException(String message, int status) {
		super(message, status);
	}
}
