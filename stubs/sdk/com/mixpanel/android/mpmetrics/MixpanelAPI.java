// Stand-in for the Mixpanel analytics service's Android library (served only as an aar):
// one instance per token; track queues and logs the event, flush logs and clears the queue.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MixpanelAPI {
	private static final String TAG = "MixpanelAPI";
	private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();
	private final List<String> mQueue = new ArrayList<String>();

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		if (!sInstances.containsKey(token))
			sInstances.put(token, new MixpanelAPI());
		return sInstances.get(token);
	}

	public synchronized void track(String eventName, JSONObject properties) {
		String event = eventName + " " + properties;
		mQueue.add(event);
		Log.i(TAG, "track " + event);
	}

	public synchronized void flush() {
		Log.i(TAG, "flush " + mQueue.size() + " events");
		// Sends nothing; Mixpanel's uploads the queued events.
		mQueue.clear();
	}
}
