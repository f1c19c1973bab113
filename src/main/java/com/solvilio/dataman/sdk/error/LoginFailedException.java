/*
 * Checked SDK exception that takes no arguments and carries a fixed message.
 */
package com.solvilio.dataman.sdk.error;

public class LoginFailedException extends SdkException {

	public LoginFailedException() {
		super("Login has failed");
	}
}
