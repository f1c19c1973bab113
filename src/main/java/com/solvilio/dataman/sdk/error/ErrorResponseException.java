/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class ErrorResponseException extends ResponseStatusException {

	public ErrorResponseException(String message, int status) {
		super(message, status);
	}

}
