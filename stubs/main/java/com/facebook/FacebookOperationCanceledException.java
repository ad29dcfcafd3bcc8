/*
 * Stand-in for the Facebook SDK's FacebookOperationCanceledException: reported when the user
 * cancels the feed dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
