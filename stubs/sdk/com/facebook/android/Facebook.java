// Stand-in for the Facebook SDK 3.x Facebook object (sign-in SDK, not rebuilt): keeps the token
// and expiry in memory; login is a screen started for result and answered through authorizeCallback;
// dialogs are AlertDialogs named after the action.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {
	public static final int LOGIN_REQUEST_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private DialogListener mAuthListener = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public Session getSession() {
		return new Session(this);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAuthListener = listener;
		// The SDK opens the Facebook app's sign-in or a web dialog; here only an intent with this
		// action is started for result.
		Intent login = new Intent("com.facebook.LOGIN");
		login.putExtra("client_id", mAppId);
		login.putExtra("scope", permissions);
		activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || mAuthListener == null)
			return;
		if (resultCode != Activity.RESULT_OK || data == null) {
			mAuthListener.onCancel();
		} else if (data.getStringExtra("error") != null) {
			mAuthListener.onFacebookError(new FacebookError(data.getStringExtra("error")));
		} else {
			mAccessToken = data.getStringExtra("access_token");
			String expiresIn = data.getStringExtra("expires_in");
			mAccessExpires = (expiresIn == null) ? 0 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
			mAuthListener.onComplete(data.getExtras());
		}
	}

	/**
	 * Only clears the token in memory and returns a fixed "true", where the SDK also contacts the
	 * server and clears stored cookies.
	 */
	public String logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		if (!isSessionValid()) {
			listener.onError(new DialogError("not logged in"));
			return;
		}
		// A plain AlertDialog titled with the action stands in for the SDK's web dialog; OK hands
		// back the given parameters unchanged.
		new AlertDialog.Builder(context).setTitle(action)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onComplete(parameters);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).create().show();
	}
}
