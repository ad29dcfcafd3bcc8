/*
 * Stand-in for the Facebook SDK's FacebookException (the SDK is not served by any registry here;
 * sign-in and sharing are services that are not rebuilt). Only what MainMenuActivity uses.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
