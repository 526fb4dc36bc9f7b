/*
 * Parameter carrier for callbacks queued on the GL view; subclasses override run and read these
 * arrays.
 */
package com.renririo.lib.facebook;

import android.util.Log;

public class FBCallbackRunnable implements Runnable
{
	public int[] mIntParams;
	public String[] mStringParams;

	public void run()
	{
		Log.w("FBCallbackRunnable", "Don`t override run method");
	}
}
