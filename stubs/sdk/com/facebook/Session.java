// Stand-in for the Facebook SDK 3.x session (sign-in SDK, not rebuilt): open while the
// Facebook object's token is valid.
package com.facebook;

import com.facebook.android.Facebook;

public class Session {
	private final Facebook mFacebook;

	public Session(Facebook facebook) {
		mFacebook = facebook;
	}

	public boolean isOpened() {
		return mFacebook.isSessionValid();
	}
}
