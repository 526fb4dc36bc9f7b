// Stand-in for the Facebook SDK 3.x error (sign-in SDK, not rebuilt).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
