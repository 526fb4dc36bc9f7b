// Stand-in for the Facebook SDK 3.x graph response (sign-in SDK, not rebuilt).
package com.facebook;

import com.facebook.android.FacebookError;

import org.json.JSONObject;

public class Response {
	public static class GraphObject {
		private final JSONObject mJson;

		GraphObject(JSONObject json) {
			mJson = json;
		}

		public JSONObject getInnerJSONObject() {
			return mJson;
		}
	}

	private final GraphObject mGraphObject;
	private final FacebookError mError;

	Response(JSONObject json, FacebookError error) {
		mGraphObject = (json != null) ? new GraphObject(json) : null;
		mError = error;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}

	/**
	 * Returns a FacebookError here, while the SDK's Response gives a FacebookRequestError.
	 */
	public FacebookError getError() {
		return mError;
	}
}
