/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class RejectedResponseException extends ResponseStatusException {

	public RejectedResponseException(String message, int status) {
		super(message, status);
	}
}
