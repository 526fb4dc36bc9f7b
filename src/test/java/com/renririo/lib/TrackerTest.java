/*
 * Tests the MTM tracker end to end. TrackerServer takes requests on a local address passed through
 * the mtm.server property. Referrers arrive by the install-referrer broadcast or the debug dialog.
 * MtmNativeHelper calls are checked through the server's requests, MtmConfig state and GameNative
 * calls. A tracked install sends later events to the server, while an organic one counts locally
 * and sends nothing.
 */
package com.renririo.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;

import com.renririo.game.TrackerServer;
import com.renririo.lib.game.MtmNativeHelper;
import com.renririo.lib.mtm.MtmConfig;
import com.renririo.lib.mtm.MtmTracker;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class TrackerTest extends LaunchedGame {
	private static final String REFERRER = "utm_source=partner7&utm_medium=cpc";
	private MtmConfig config;

	@Before
	@Override
	public void launch() {
		// The shared tracker is reset and a new server started before launch, so each test inits a
		// fresh tracker against its own server.
		try {
			java.lang.reflect.Field shared = MtmTracker.class.getDeclaredField("inst");
			shared.setAccessible(true);
			shared.set(null, null);
			System.setProperty("mtm.server", TrackerServer.start("secret"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		TrackerServer.banner = null;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		super.launch();
		MtmTracker.shared().init(activity, "group", "secret");
		// Requests made during init are discarded, so each test's first request is its own.
		config = MtmTracker.shared().getConfig();
		TrackerServer.clear();
	}

	/**
	 * Idling lets the broadcast receiver run before the test continues.
	 */
	private void referrer(String referrer) {
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		idle();
	}

	/** The next signed request the server took, as "path" and its params. */
	private JSONObject request(String path) throws Exception {
		String request = TrackerServer.next(5000);
		assertNotNull(request);
		// Each request is recorded as the path, a space, then the params JSON.
		assertEquals(path, request.substring(0, request.indexOf(' ')));
		return new JSONObject(request.substring(request.indexOf(' ') + 1));
	}

	/**
	 * Reaches the tracked state later events need: the REFERRER broadcast, the install request and
	 * the partner info call.
	 */
	private void trackedInstall() throws Exception {
		referrer(REFERRER);
		MtmNativeHelper.nativeTrack();
		request("/Event/install");
		assertEquals("onPartnerInfoReceived()", nextCall());
	}

	@Test
	public void installReferrerBroadcastIsSaved() throws Exception {
		referrer(REFERRER);
		File saved = new File(activity.getFilesDir() + "/files/Referrer.dat");
		assertEquals(REFERRER, new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void installWithReferrerIsTracked() throws Exception {
		assertEquals(0, MtmNativeHelper.nativeGetIsTrack());
		referrer(REFERRER);
		MtmNativeHelper.nativeTrack();
		JSONObject params = request("/Event/install");
		assertEquals(REFERRER, params.getString("referrer"));
		assertEquals("referrer", params.getString("tm"));
		assertEquals("android", params.getString("deviceType"));
		// 32 characters, the length MD5.encode returns.
		assertEquals(32, params.getString("deviceId").length());
		assertEquals("onPartnerInfoReceived()", nextCall());
		assertEquals(1, MtmNativeHelper.nativeGetIsTrack());
		assertEquals("partner7", MtmNativeHelper.nativeGetTrackId());
		assertEquals(REFERRER, MtmNativeHelper.nativeGetPartnerInfo());
	}

	@Test
	public void installAnsweredWithoutTrackStoresNothing() throws Exception {
		// The server answers this install, yet the tracker must stay untracked; the sleep leaves
		// time for the answer to be processed first.
		referrer("campaign=none");
		MtmNativeHelper.nativeTrack();
		request("/Event/install");
		Thread.sleep(300);
		assertEquals(0, MtmNativeHelper.nativeGetIsTrack());
		assertEquals("", MtmNativeHelper.nativeGetTrackId());
	}

	@Test
	public void organicInstallSendsNoEventsAndKeepsOrganicParamsOnce() throws Exception {
		// With no referrer, nativeTrack marks the install tracked at once and sets created, with
		// no request.
		MtmNativeHelper.nativeTrack();
		assertEquals(1, MtmNativeHelper.nativeGetIsTrack());
		assertTrue(config.getCreated() > 0);
		// Only the first setOrganicParams counts: created stays 100 and payCount 3.
		MtmNativeHelper.setOrganicParams(100, 200, 3, 9.5f);
		MtmNativeHelper.setOrganicParams(1, 2, 1, 1f);
		assertEquals(100, config.getCreated());
		assertEquals(3, config.getPayCount());
		MtmNativeHelper.nativeTrack();
		// A second nativeTrack updates lastLog to now, which is past the 200 set above.
		assertTrue(config.getLastLog() > 200);
		MtmNativeHelper.nativeSetUserInfo("u1", "s1");
		MtmNativeHelper.nativeCustomEvent("level5");
		MtmNativeHelper.nativePayment(2.5f);
		assertEquals(4, config.getPayCount());
		// Organic payments add locally: 9.5 + 2.5 = 12, and payCount becomes 3 + 1 = 4.
		assertEquals(12f, config.getMoney(), 0.001f);
		assertNull(TrackerServer.next(500));
	}

	@Test
	public void trackedEventsReachServer() throws Exception {
		trackedInstall();
		MtmNativeHelper.setOrganicParams(100, 200, 3, 9.5f);
		// For a tracked install setOrganicParams changes nothing, so payCount stays 0.
		assertEquals(0, config.getPayCount());
		MtmNativeHelper.nativeTrack();
		assertEquals("partner7", request("/Event/login").getString("trackId"));
		assertTrue(config.getLastLog() > 0);
		MtmNativeHelper.nativeSetUserInfo("u1", "s1");
		JSONObject user = request("/Event/updateUserInfo");
		assertEquals("u1", user.getString("userId"));
		assertEquals("s1", user.getString("socId"));
		MtmNativeHelper.nativeCustomEvent("level5");
		assertEquals("level5", request("/Event/custom").getString("event"));
		// Once config records level5, a repeat level5 sends nothing, so the next request is the
		// first payment.
		await(() -> config.getCustomEvent("level5"));
		MtmNativeHelper.nativeCustomEvent("level5");
		MtmNativeHelper.nativePayment(2.5f);
		MtmNativeHelper.nativePayment(1.5f);
		assertEquals(2.5, request("/Event/payment").getDouble("money"), 0.001);
		assertEquals(1.5, request("/Event/payment").getDouble("money"), 0.001);
		assertEquals(2, config.getPayCount());
		assertEquals(4f, config.getMoney(), 0.001f);
	}

	@Test
	public void bannerShowsOnceForListedEventWhileImageUnderLimit() throws Exception {
		// Two listed events and one image, id 3, with show_limit 1; the image URL is url followed
		// by the id.
		TrackerServer.banner = new JSONObject("{\"events\":[\"level_up\",\"shop_open\"],"
				+ "\"url\":\"http://127.0.0.1:9/banner?id=\",\"imgs\":[{\"id\":3,\"show_limit\":1}]}");
		trackedInstall();
		MtmNativeHelper.showAdByEvent("unlisted");
		MtmNativeHelper.showAdByEvent("level_up");
		idle();
		// Only a listed event shows a banner, and after one show the image is at its limit, so
		// later listed events show nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(banner.isShowing());
		WebView view = (WebView) shadowOf(banner).getView();
		assertEquals("http://127.0.0.1:9/banner?id=3", shadowOf(view).getLastLoadedUrl());
		MtmNativeHelper.showAdByEvent("level_up");
		MtmNativeHelper.showAdByEvent("shop_open");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void debugReferrerWindowInstallsTypedReferrer() throws Exception {
		MtmNativeHelper.showDebugWindowReferrer();
		AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming an empty field installs no referrer.
		assertEquals("", config.getReferrer());
		MtmNativeHelper.showDebugWindowReferrer();
		AlertDialog window = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(window).getView()).setText(REFERRER);
		window.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(REFERRER, request("/Event/install").getString("referrer"));
		assertEquals("onPartnerInfoReceived()", nextCall());
		assertEquals("partner7", MtmNativeHelper.nativeGetTrackId());
	}
}
