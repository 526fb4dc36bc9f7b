// Stand-in for the Facebook SDK 3.x dialog error (sign-in SDK, not rebuilt).
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
