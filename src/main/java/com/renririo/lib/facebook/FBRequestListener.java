/*
 * Reports the outcome of a Graph or REST request to native code, always queued on the GL view's
 * thread. CFacebook sets the request id and delegate before passing the listener to
 * AsyncFacebookRunner. The graph-path variant instead creates a listener and calls
 * fbRequestOnComplete or fbRequestOnFail directly, passing the id and delegate as arguments. Each
 * of the four error callbacks becomes the same failure call carrying only the exception message,
 * and the state object is never read.
 */
package com.renririo.lib.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.renririo.lib.game.RenririoActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FBRequestListener implements AsyncFacebookRunner.RequestListener
{
	private static native void nativeFbRequestOnComplete(int requestId, int delegate, String response);
	private static native void nativeFbRequestOnFail(int requestId, int delegate, String errorMessage);

	/**
	 * Both fields are unset (0) until setID and setDelegate are called; the graph-path variant
	 * never sets them because it passes values directly.
	 */
	private int mRequestId;
	private int mDelegate;

	public void setID(int aRequest)
	{
		mRequestId = aRequest;
	}

	public void setDelegate(int aDelegate)
	{
		mDelegate = aDelegate;
	}

	public void fbRequestOnFail(final int aRequestId, final int aDelegate, final String aErrorMes)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbRequestOnFail(mIntParams[0], mIntParams[1], mStringParams[0]);
			}
		};
		// The ints are ordered request id then delegate, matching the native method's parameters.
		callback.mIntParams = new int[2];
		callback.mIntParams[0] = aRequestId;
		callback.mIntParams[1] = aDelegate;
		callback.mStringParams = new String[1];
		callback.mStringParams[0] = aErrorMes;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	public void fbRequestOnComplete(final int aRequestId, final int aDelegate, final String aParam)
	{
		FBCallbackRunnable callback = new FBCallbackRunnable()
		{
			public void run()
			{
				nativeFbRequestOnComplete(mIntParams[0], mIntParams[1], mStringParams[0]);
			}
		};
		callback.mIntParams = new int[2];
		callback.mIntParams[0] = aRequestId;
		callback.mIntParams[1] = aDelegate;
		callback.mStringParams = new String[1];
		callback.mStringParams[0] = aParam;
		RenririoActivity.instanc.getGLView().queueEvent(callback);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state)
	{
		// getMessage can return null, so native code may receive a null error string.
		fbRequestOnFail(mRequestId, mDelegate, e.getMessage());
	}

	@Override
	public void onIOException(IOException e, Object state)
	{
		fbRequestOnFail(mRequestId, mDelegate, e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state)
	{
		fbRequestOnFail(mRequestId, mDelegate, e.getMessage());
	}

	@Override
	public void onFacebookError(FacebookError e, Object state)
	{
		fbRequestOnFail(mRequestId, mDelegate, e.getMessage());
	}

	@Override
	public void onComplete(String response, Object state)
	{
		// The response text is passed to native code unparsed.
		fbRequestOnComplete(mRequestId, mDelegate, response);
	}
}
