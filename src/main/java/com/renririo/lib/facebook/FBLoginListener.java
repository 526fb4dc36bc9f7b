/*
 * Turns Facebook login results into native callbacks queued on the GL view's thread. A successful
 * login first saves the access token and expiry to the "SJ2" preferences, which
 * CFacebook.initWithSesionDelegate reads back on the next start. Failures and cancels both go to
 * nativeFbDidNotLogin, told apart by a flag of 1 for cancel and 0 otherwise. CFacebook.logout
 * sends logout notifications through the same queueing pattern.
 */
package com.renririo.lib.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renririo.lib.game.RenririoActivity;

public class FBLoginListener implements Facebook.DialogListener
{
	private static native void nativeFbDidLogin(int delegateSession);
	private static native void nativeFbDidNotLogin(int delegateSession, int cancel);
	private static native void nativeFbDidLogout(int delegateSession);
	private static native void nativeFbSessionInvalidated(int delegateSession);

	private int mDelegate;

	public void setDelegate(int aDelegate)
	{
		mDelegate = aDelegate;
	}

	/**
	 * Because this method is static, it reads the token and expiry from the instance at index 0,
	 * not from the instance that started login. The preferences are committed before the callback
	 * is queued, so native code hears of the login only after the token is stored.
	 */
	public static void fbDidLogin(final int aDelegateSession)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDidLogin(mIntParams[0]);
			}
		};
		callback.mIntParams = new int[1];
		callback.mIntParams[0] = aDelegateSession;
        SharedPreferences settings = RenririoActivity.instanc.getApplicationContext().getSharedPreferences("SJ2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", FacebookFactory.getObject(0).getFacebook().getAccessToken());
        editor.putLong("expires", FacebookFactory.getObject(0).getFacebook().getAccessExpires());
        editor.commit();
        RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	public void fbDidNotLogin(final int aDelegateSession, final int aCancel)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDidNotLogin(mIntParams[0], mIntParams[1]);
			}
		};
		// The two ints are ordered as the delegate first, then the cancel flag.
		callback.mIntParams = new int[2];
		callback.mIntParams[0] = aDelegateSession;
		callback.mIntParams[1] = aCancel;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	public void fbDidLogout(final int aDelegateSession)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbDidLogout(mIntParams[0]);
			}
		};
		callback.mIntParams = new int[1];
		callback.mIntParams[0] = aDelegateSession;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	@Override
	public void onComplete(Bundle values)
	{
		fbDidLogin(mDelegate);
	}

	@Override
	public void onFacebookError(FacebookError error)
	{
		Log.e("onFacebookError", "error:"+error.getMessage());
		// SDK errors and dialog errors both use cancel flag 0, so native code cannot tell them
		// apart; only onCancel uses 1.
		fbDidNotLogin(mDelegate, 0);
	}

	@Override
	public void onError(DialogError error)
	{
		Log.e("onError", "error:"+error.getMessage());
		fbDidNotLogin(mDelegate, 0);
	}

	@Override
	public void onCancel()
	{
		Log.e("onCancel", "Click");
		fbDidNotLogin(mDelegate, 1);
	}
}
