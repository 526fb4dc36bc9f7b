/*
 * Passes an intent's "message" extra to nativeOnPushMessage inside a runnable queued on the
 * activity's GL view.
 */
package com.renririo.lib.push;

import android.content.Intent;

import com.renririo.lib.facebook.FBCallbackRunnable;
import com.renririo.lib.game.RenririoActivity;

public class GCMIntentServiceExtended {
	private static native void nativeOnPushMessage(String message);

	// Hands a pushed message carried by the intent to the game once
	public static void checkMessage(Intent aIntent) {
		String message = (aIntent == null) ? null : aIntent.getStringExtra("message");
		if (message == null)
			return;

		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeOnPushMessage(mStringParams[0]);
			}
		};
		callback.mStringParams = new String[1];
		callback.mStringParams[0] = message;
		// Removing the extra makes a repeat check of the same intent do nothing, so each message
		// is delivered once.
		aIntent.removeExtra("message");
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}
}
