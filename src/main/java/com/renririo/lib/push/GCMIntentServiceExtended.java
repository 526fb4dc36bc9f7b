package com.renririo.lib.push;

import android.content.Intent;

import com.renririo.lib.facebook.FBCallbackRunnable;
import com.renririo.lib.game.RenririoActivity;

public class GCMIntentServiceExtended {
	private static native void nativeOnPushMessage(String message);

	// Hands a pushed message carried by the intent to the game once
	public static void checkMessage(Intent aIntent) {
		if (aIntent == null || aIntent.getStringExtra("message") == null)
			return;

		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeOnPushMessage(mStringParams[0]);
			}
		};
		callback.mStringParams = new String[1];
		callback.mStringParams[0] = aIntent.getStringExtra("message");
		aIntent.removeExtra("message");
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}
}
