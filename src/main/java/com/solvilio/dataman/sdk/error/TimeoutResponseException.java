/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class TimeoutResponseException extends ResponseStatusException {
	public TimeoutResponseException(String message, int status) {
		super(message, status);
	}
}
