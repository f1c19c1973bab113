/*
 * Status error whose message ResponseStatusException builds from the status code.
 */
package com.solvilio.dataman.sdk.error;

public class BusyResponseException extends ResponseStatusException {

	public BusyResponseException(String message, int status) {
		super(message, status);
	}
}
