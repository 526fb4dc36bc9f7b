// Stand-in for the Facebook SDK 3.x async runner (sign-in SDK, not rebuilt): answers off the
// caller's thread with an error when not logged in, else JSON echoing the path or method and the params.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public static JSONObject echo(Bundle parameters) {
		JSONObject json = new JSONObject();
		try {
			if (parameters != null)
				for (String key : parameters.keySet())
					json.put(key, parameters.getString(key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Unlike the SDK, which sends the call to the Graph API, this runner makes no network call, so
	 * the IO, file-not-found and malformed-URL callbacks never fire.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			public void run() {
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("not logged in"), state);
					return;
				}
				JSONObject json = echo(parameters);
				try {
					if (graphPath != null)
						json.put("path", graphPath);
					json.put("httpMethod", httpMethod);
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.onComplete(json.toString(), state);
			}
		}).start();
	}

	public void request(Bundle parameters, RequestListener listener, Object state) {
		request(null, parameters, "GET", listener, state);
	}
}
