// Stand-in for the Facebook SDK 3.x app events logger (sign-in SDK, not rebuilt): logs the activation.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
	}
}
