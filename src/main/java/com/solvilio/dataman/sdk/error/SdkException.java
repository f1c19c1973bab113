/*
 * Base checked exception for SDK errors; its message goes to Exception unchanged.
 */
package com.solvilio.dataman.sdk.error;

public class SdkException extends Exception {

	public SdkException(String message) {
		super(message);
	}
}
