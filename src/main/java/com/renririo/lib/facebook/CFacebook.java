/*
 * Bridges native game code to the Facebook SDK: each static method ending in an underscore looks
 * up a CFacebook instance by index in FacebookFactory and forwards to the matching instance
 * method. initWithSesionDelegate must run first, because it creates the Facebook and
 * AsyncFacebookRunner objects and restores a saved token and expiry from the "SJ2" preferences.
 * Login and dialogs start on the UI thread and report back through FBLoginListener and
 * FBDialogListener. Graph and REST requests each get an increasing request id, which is returned
 * to the caller and later passed to FBRequestListener so results can be matched to calls.
 */
package com.renririo.lib.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.renririo.lib.game.RenririoActivity;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class CFacebook
{
	/**
	 * Stays null until initWithSesionDelegate runs, so calling any other instance method before
	 * that throws NullPointerException.
	 */
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * This int is handed back unchanged to the login listener's native callbacks; it is stored
	 * here by init and read by authorize and logout.
	 */
	private int mDelegateSession;
	/**
	 * Shared by all three request methods and incremented before use, so the first request gets id
	 * 1 and the next gets id 2.
	 */
	private int mRequestIdCounter = 0;

	/**
	 * The static entry points assume createObject(index) has been called; otherwise getObject
	 * returns null and the forwarded call throws NullPointerException.
	 */
	public static void initWithSesionDelegate_(String aAppId, int delegate, int index)
	{
		FacebookFactory.getObject(index).initWithSesionDelegate(aAppId, delegate);
	}

	public void initWithSesionDelegate(String aAppId, int delegate)
	{
		mFacebook = new Facebook(aAppId);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// Restore a previously saved session
		SharedPreferences settings = RenririoActivity.instanc.getApplicationContext().getSharedPreferences("SJ2", Context.MODE_PRIVATE);
		// Token and expiry are restored separately; FBLoginListener.fbDidLogin writes them
		// together, and logout removes them together.
		if (settings.contains("token"))
		{
			mFacebook.setAccessToken(settings.getString("token", null));
		}

		if (settings.contains("expires"))
		{
			mFacebook.setAccessExpires(settings.getLong("expires", 0));
		}

		mDelegateSession = delegate;
	}

    public static void activateApp(Context context)
    {
		AppEventsLogger.activateApp(context);
    }

	public static String nativeGetAccessToken(int index)
	{
		return FacebookFactory.getObject(index).getAccessToken();
	}

	public Facebook getFacebook()
	{
		return mFacebook;
	}
	public String getAccessToken()
	{
		return mFacebook.getAccessToken();
	}
	public static void authorize_(final String[] aPermissions, int index)
	{
		FacebookFactory.getObject(index).authorize(aPermissions);
	}

	public void authorize(final String[] aPermissions)
	{
		// The SDK login is started on the UI thread, so this method returns before login finishes,
		// and the result arrives later through FBLoginListener.
		RenririoActivity.instanc.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					FBLoginListener listener = new FBLoginListener();
					listener.setDelegate(mDelegateSession);
					mFacebook.authorize(RenririoActivity.instanc, aPermissions, listener);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// An exception while starting login is reported as a failed login with cancel
					// flag 0, the same as an SDK error, so native code still gets an answer.
					FBLoginListener listener = new FBLoginListener();
					listener.fbDidNotLogin(mDelegateSession, 0);
				}
			}
		});
	}

	public void logout()
	{
		try
		{
	        SharedPreferences settings = RenririoActivity.instanc.getApplicationContext().getSharedPreferences("SJ2", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        // Clearing the whole preferences file drops the saved token and expiry, so the next
	        // init starts with no session.
	        editor.clear();
	        editor.commit();
			
			mFacebook.logout(RenririoActivity.instanc);
			FBLoginListener listener = new FBLoginListener();
			listener.fbDidLogout(mDelegateSession);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FBLoginListener listener = new FBLoginListener();
			// Logout is still reported when clearing the preferences or the SDK logout throws.
			listener.fbDidLogout(mDelegateSession);
		}
	}

	public static void logout_(int index)
	{
		FacebookFactory.getObject(index).logout();
	}

	public static int isSessionValid_(int index)
	{
		return FacebookFactory.getObject(index).isSessionValid();
	}

	public int isSessionValid()
	{
		Boolean isValid = mFacebook.isSessionValid();
		// The native caller gets 1 for a valid session and 0 otherwise.
		return isValid?1:0;
	}

	public static void dialog_(final String aDialog, final int aDelegate, int index)
	{
		FacebookFactory.getObject(index).dialog(aDialog, aDelegate);
	}

	public void dialog(final String aDialog, final int aDelegate)
	{
		RenririoActivity.instanc.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					FBDialogListener listener = new FBDialogListener();
					listener.setDelegate(aDelegate);
					mFacebook.dialog(RenririoActivity.instanc, aDialog, listener);
				}
				catch (Exception e) {
					// No listener callback is sent on this path, so the delegate hears nothing.
					e.printStackTrace();
				}
			}
		});
	}

	public static void dialog_(final String aDialog, final String[] aParams, final int aDelegate, int index)
	{
		FacebookFactory.getObject(index).dialog(aDialog, aParams, aDelegate);
	}

	public void dialog(final String aDialog, final String[] aParams, final int aDelegate)
	{
		RenririoActivity.instanc.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// aParams holds alternating keys and values
					Bundle param = new Bundle();
					// An odd-length array throws ArrayIndexOutOfBoundsException on its last key;
					// the catch below logs it, and no dialog opens.
					for (int i=0;i<aParams.length;i+=2)
					{
						param.putString(aParams[i], aParams[i+1]);
					}
					FBDialogListener listener = new FBDialogListener();
					listener.setDelegate(aDelegate);
					mFacebook.dialog(RenririoActivity.instanc, aDialog, param, listener);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static int requestWithGraphPath_(String aGraphPath, int aDelegate, int index)
	{
		return FacebookFactory.getObject(index).requestWithGraphPath(aGraphPath, aDelegate);
	}

	/**
	 * Turns the query part of a graph path into a Bundle, so "me?fields=id,name" yields
	 * fields="id,name". It returns null for null or empty input, and a path without "?" gives no
	 * entries. URI.create throws IllegalArgumentException for text that is not a valid URI, and
	 * nothing here catches it.
	 */
	public static Bundle getParameterMapOfLists(String queryString)
	{
		Bundle result = new Bundle();

		if (queryString == null || queryString.length() == 0)
		{
			result = null;
		}
		else
		{
			List<NameValuePair> list = URLEncodedUtils.parse(URI.create(queryString), "UTF-8");

			for (NameValuePair pair : list)
			{
				result.putString(pair.getName(), pair.getValue());
			}
		}

		return result;
	}

	public int requestWithGraphPath(String aGraphPath, int aDelegate)
	{
		mRequestIdCounter ++;
		// This final copy lets the callbacks below report this request's id even after later calls
		// have incremented the counter.
		final int requestId = mRequestIdCounter;

		Bundle param = getParameterMapOfLists(aGraphPath);
		String graph_url = aGraphPath;
		// The query is cut from the path so it is sent only through the Bundle; for example,
		// "me/friends?limit=5" becomes the path "me/friends" with limit=5.
		int search_result = aGraphPath.indexOf("?");

		if (search_result != -1)
		{
			graph_url = graph_url.substring(0, search_result);
			if (graph_url == null)
			{
				graph_url = "";
			}
		}

		final Request graphPathRequest = new Request(
			mFacebook.getSession(),
			graph_url,
			param,
			null,
			null);

		graphPathRequest.setCallback(new Request.Callback()
		{
			public void onCompleted(final Response response)
			{
				if (response.getError() == null)
				{
					// Success and failure are both moved to the GL thread, and the listener then
					// queues the native call on the GL view.
					RenririoActivity.instanc.runOnGLThread(new Runnable()
					{
						public void run()
						{
							FBRequestListener listener = new FBRequestListener();
							listener.fbRequestOnComplete(requestId, aDelegate, response.getGraphObject().getInnerJSONObject().toString());
						}
					});
				}
				else
				{
					RenririoActivity.instanc.runOnGLThread(new Runnable()
					{
						public void run()
						{
							FBRequestListener listener = new FBRequestListener();
							listener.fbRequestOnFail(requestId, aDelegate, response.getError().toString());
						}
					});
				}
			}
		});

		// The request is started from the UI thread; this method returns the id without waiting
		// for the response.
		RenririoActivity.instanc.runOnUiThread(new Runnable()
		{
			public void run()
			{
				graphPathRequest.executeAsync();
			}
		});

		return mRequestIdCounter;
	}

	public static int requestWithGraphPath_(final String aGraphPath, final String[] aParams, final String aHttpMethod, final int aDelegate, int index)
	{
		return FacebookFactory.getObject(index).requestWithGraphPath(aGraphPath, aParams, aHttpMethod, aDelegate);
	}

	public int requestWithGraphPath(final String aGraphPath, final String[] aParams, final String aHttpMethod, final int aDelegate)
	{
		mRequestIdCounter ++;

		Bundle param = new Bundle();
		// As in dialog, keys and values alternate. An odd length here throws out of this method
		// after the counter has already been incremented.
		for (int i=0;i<aParams.length;i+=2)
		{
			param.putString(aParams[i], aParams[i+1]);
		}
		FBRequestListener listener = new FBRequestListener();
		listener.setID(mRequestIdCounter);
		listener.setDelegate(aDelegate);
		// The "state" object is passed along, but FBRequestListener ignores it.
		mAsyncRunner.request(aGraphPath, param, aHttpMethod, listener, "state");

		return mRequestIdCounter;
	}

	public static int requestWithMethodName_(final String aMethodName, final String[] aParams, final String aHttpMethod, final int aDelegate, int index)
	{
		return FacebookFactory.getObject(index).requestWithMethodName(aMethodName, aParams, aHttpMethod, aDelegate);
	}

	public int requestWithMethodName(final String aMethodName, final String[] aParams, final String aHttpMethod, final int aDelegate)
	{
		mRequestIdCounter ++;

		Bundle param = new Bundle();
		// The REST method name is sent as the "method" parameter; a "method" key in aParams would
		// overwrite it, because that pair is put later.
		param.putString("method", aMethodName);
		for (int i=0;i<aParams.length;i+=2)
		{
            param.putString(aParams[i], aParams[i+1]);
        }
		
        FBRequestListener listener = new FBRequestListener();
        listener.setID(mRequestIdCounter);
        listener.setDelegate(aDelegate);
        mAsyncRunner.request(param, listener, "state");
        return mRequestIdCounter;
	}
}
