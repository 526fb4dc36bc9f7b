/*
 * Receives Facebook dialog outcomes and forwards each one to native code on the GL view's thread.
 * The delegate set by setDelegate is sent back unchanged with every callback. A completed dialog's
 * results are flattened into an array of alternating keys and values, both kinds of error become a
 * failure call carrying the message, and a cancel has its own call.
 */
package com.renririo.lib.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renririo.lib.game.RenririoActivity;

import java.util.Set;

public class FBDialogListener implements Facebook.DialogListener
{
	private static native void nativeFbDialogOnCancel(int delegate);
	private static native void nativeFbDialogOnFail(int delegate, String errorMessage);
	private static native void nativeFbDidComplete(String[] params, int delegate);

	private int mDelegate;

	public void setDelegate(int aDelegate)
	{
		mDelegate = aDelegate;
	}

	public void fbDialogOnFail(final int aDelegate, final String aErrorMes)
	{
		// Arguments are stored in the runnable's arrays, and queueEvent runs it later on the GL
		// thread.
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDialogOnFail(mIntParams[0], mStringParams[0]);
			}
		};
		callback.mIntParams = new int[1];
		callback.mIntParams[0] = aDelegate;
		callback.mStringParams = new String[1];
		callback.mStringParams[0] = aErrorMes;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	public void fbDidComplete(final String[] aParams, final int aDelegate)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDidComplete(mStringParams, mIntParams[0]);
			}
		};
		callback.mIntParams = new int[1];
		callback.mIntParams[0] = aDelegate;
		// The array itself is stored, not a copy, so any later change to it is seen when the
		// queued runnable runs.
		callback.mStringParams = aParams;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	public void fbDialogOnCancel(final int aDelegate)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDialogOnCancel(mIntParams[0]);
			}
		};
		callback.mIntParams = new int[1];
		callback.mIntParams[0] = aDelegate;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	@Override
	public void onFacebookError(FacebookError e)
	{
		fbDialogOnFail(mDelegate, e.getMessage());
	}

	@Override
	public void onError(DialogError e)
	{
		fbDialogOnFail(mDelegate, e.getMessage());
	}

	@Override
	public void onComplete(Bundle values)
	{
        Set<String> keys = values.keySet();
        // Keys and values alternate, in the same layout CFacebook.dialog accepts; for example, a
        // bundle mapping "a" to "1" becomes ["a","1"]. The order follows keySet iteration.
        String[] param = new String[keys.size()*2];
        int i = 0;
        for (String key:keys)
        {
            param[i] = key;
            param[i+1] = values.getString(key);
            i+=2;
        }
		fbDidComplete(param, mDelegate);
	}

	@Override
	public void onCancel()
	{
		fbDialogOnCancel(mDelegate);
	}
}
