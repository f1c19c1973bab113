/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class NotFoundResponseException extends ResponseStatusException {

	public NotFoundResponseException(String message, int status) {
		super(message, status);
	}
}
