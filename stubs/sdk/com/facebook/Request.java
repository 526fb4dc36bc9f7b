// Stand-in for the Facebook SDK 3.x graph request (sign-in SDK, not rebuilt): answers off the
// caller's thread with an error when the session is not open, else JSON echoing the path and params.
package com.facebook;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private Callback mCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters;
		mCallback = callback;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void executeAsync() {
		// Calls back on this new thread, not the main thread as in Facebook's SDK.
		new Thread(new Runnable() {
			public void run() {
				Response response;
				if (mSession == null || !mSession.isOpened()) {
					response = new Response(null, new FacebookError("session is not open"));
				} else {
					JSONObject json = AsyncFacebookRunner.echo(mParameters);
					try {
						json.put("path", mGraphPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					response = new Response(json, null);
				}
				if (mCallback != null)
					mCallback.onCompleted(response);
			}
		}).start();
	}
}
