/*
 * Drives CFacebook through object 0 from FacebookFactory, with delegates 5 to 8. It checks that
 * login, logout, dialogs and Graph requests end in the matching listener calls GameNative records.
 * Session state is checked both through CFacebook and through the preferences holding token and
 * expiry. Login results are fed back through the started activity, and dialogs are answered
 * through their shown buttons.
 */
package com.renririo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renririo.lib.facebook.CFacebook;
import com.renririo.lib.facebook.FacebookFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FacebookTest extends LaunchedGame {
	private SharedPreferences saved() {
		return activity.getApplicationContext().getSharedPreferences("SJ2", Context.MODE_PRIVATE);
	}

	/**
	 * Tests may run init twice; the expectations rely on each run reading the preferences at that
	 * moment, so a token saved before the second run makes the session valid.
	 */
	private void init(boolean withSavedToken) {
		if (withSavedToken)
			saved().edit().putString("token", "saved-token")
					.putLong("expires", System.currentTimeMillis() + 3600000L).commit();
		FacebookFactory.createObject(0);
		CFacebook.initWithSesionDelegate_("app-id", 5, 0);
	}

	private void login(int resultCode, Intent data) {
		CFacebook.authorize_(new String[] { "email" }, 0);
		// Answers the activity that authorize_ started, as if the login screen returned resultCode
		// with data.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, data);
	}

	@Test
	public void initRestoresSavedSessionOrNone() {
		init(false);
		assertEquals(0, CFacebook.isSessionValid_(0));
		init(true);
		assertEquals(1, CFacebook.isSessionValid_(0));
		assertEquals("saved-token", CFacebook.nativeGetAccessToken(0));
	}

	@Test
	public void loginOutcomesReachGame() throws Exception {
		init(false);
		login(Activity.RESULT_CANCELED, null);
		// The second argument of nativeFbDidNotLogin is 1 for a cancelled screen and 0 for an OK
		// result carrying an error.
		assertEquals("nativeFbDidNotLogin(5, 1)", nextCall());
		login(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
		assertEquals("nativeFbDidNotLogin(5, 0)", nextCall());
		login(Activity.RESULT_OK, new Intent().putExtra("access_token", "new-token").putExtra("expires_in", "3600"));
		assertEquals("nativeFbDidLogin(5)", nextCall());
		assertEquals("new-token", saved().getString("token", null));
		assertTrue(saved().getLong("expires", 0) > System.currentTimeMillis());
	}

	@Test
	public void logoutClearsSavedSession() throws Exception {
		init(true);
		CFacebook.logout_(0);
		assertEquals("nativeFbDidLogout(5)", nextCall());
		assertFalse(saved().contains("token"));
		assertEquals(0, CFacebook.isSessionValid_(0));
	}

	@Test
	public void dialogOutcomesReachGame() throws Exception {
		init(false);
		CFacebook.dialog_("feed", 6, 0);
		// With no session, the dialog must fail with the message "not logged in" and show nothing.
		assertEquals("nativeFbDialogOnFail(6, not logged in)", nextCall());
		init(true);
		CFacebook.dialog_("feed", 6, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("feed", shadowOf(dialog).getTitle().toString());
		// The callback is recorded only after the main looper runs, hence the idle.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("nativeFbDialogOnCancel(6)", nextCall());
		// The key/value array is passed through, and GameNative prints it with Arrays.toString.
		CFacebook.dialog_("apprequests", new String[] { "message", "play" }, 6, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("nativeFbDidComplete([message, play], 6)", nextCall());
	}

	@Test
	public void graphPathRequestCompletesOrFails() throws Exception {
		init(true);
		int id = CFacebook.requestWithGraphPath_("me/friends?fields=id,name", 7, 0);
		String call = nextCall();
		assertTrue(call, call.startsWith("nativeFbRequestOnComplete(" + id + ", 7, "));
		// The response JSON runs from the first brace to just before the closing parenthesis.
		JSONObject json = new JSONObject(call.substring(call.indexOf('{'), call.length() - 1));
		assertEquals("me/friends", json.getString("path"));
		assertEquals("id,name", json.getString("fields"));
		CFacebook.logout_(0);
		assertEquals("nativeFbDidLogout(5)", nextCall());
		int failed = CFacebook.requestWithGraphPath_("me", 7, 0);
		// Request ids come from one counter, so the failed request gets the previous id plus one,
		// even after logout.
		assertEquals(id + 1, failed);
		assertTrue(nextCall().startsWith("nativeFbRequestOnFail(" + failed + ", 7, "));
	}

	@Test
	public void paramsAndMethodRequestsComplete() throws Exception {
		init(true);
		int graph = CFacebook.requestWithGraphPath_("me/feed", new String[] { "message", "hi" }, "POST", 8, 0);
		String call = nextCall();
		assertTrue(call, call.startsWith("nativeFbRequestOnComplete(" + graph + ", 8, "));
		assertTrue(call, call.contains("\"message\":\"hi\""));
		int method = CFacebook.requestWithMethodName_("users.getInfo", new String[] { "uids", "1" }, "GET", 8, 0);
		call = nextCall();
		assertTrue(call, call.startsWith("nativeFbRequestOnComplete(" + method + ", 8, "));
		assertTrue(call, call.contains("\"method\":\"users.getInfo\""));
	}

	@Test
	public void resumeActivatesApp() {
		// Resuming in LaunchedGame must leave at least one log line under the AppEventsLogger tag.
		assertFalse(ShadowLog.getLogsForTag("AppEventsLogger").isEmpty());
	}
}
