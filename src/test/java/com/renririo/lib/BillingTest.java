/*
 * Tests Play purchases through GoogleBillingService against the PlayStore that LaunchedGame
 * registers, and Amazon purchases through AmazonBilling with responses queued on
 * PurchasingManager. Completed purchases must surface as varifyTransaction calls recorded by
 * GameNative. Calls are read through nextCall, so a missing call fails only after its five-second
 * timeout.
 */
package com.renririo.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.renririo.game.PlayStore;
import com.renririo.lib.billing.AmazonBilling;
import com.renririo.lib.billing.GoogleBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends LaunchedGame {
	/**
	 * Starts a purchase, checks that the buy screen opened with request code 1001, and returns the
	 * payload PlayStore saw, which the matching result must carry.
	 */
	private String buy(String sku) {
		GoogleBillingService.nativeMakePurchase(sku);
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		return PlayStore.lastPayload;
	}

	private void buyScreenResult(int resultCode, String purchaseData) {
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData);
		activity.onActivityResult(1001, resultCode, data);
	}

	@Test
	public void purchaseWithItsPayloadReachesGameOthersDoNot() throws Exception {
		String first = buy("gems");
		String second = buy("gems");
		assertNotEquals(first, second);
		// The result with the older payload, the cancelled one with data and the one with null
		// data must record nothing, so the first call queued is the one for the second payload.
		buyScreenResult(Activity.RESULT_OK, PlayStore.purchaseData("gems", "t1", first));
		buyScreenResult(Activity.RESULT_CANCELED, null);
		activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		String paid = PlayStore.purchaseData("gems", "t2", second);
		buyScreenResult(Activity.RESULT_OK, paid);
		assertEquals("varifyTransaction(" + paid + ")", nextCall());
	}

	@Test
	public void purchaseWithoutServiceReachesNothing() {
		game.pause().stop().destroy();
		idle();
		// After destroy the billing service is unbound, so no buy screen starts.
		GoogleBillingService.nativeMakePurchase("gems");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
	}

	@Test
	public void completeTransactionConsumesOwnedPurchase() throws Exception {
		PlayStore.addOwned("gems", "t1");
		GoogleBillingService.nativeCompleteTransaction("t1");
		// Consumption finishes off the calling thread, so the test polls until PlayStore owns
		// nothing.
		await(() -> PlayStore.ownedCount() == 0);
	}

	@Test
	public void restoreSendsEachOwnedPurchase() throws Exception {
		// A restore with nothing owned must send nothing, or its call would come first in the
		// queue. Owned items are expected back with an empty payload.
		GoogleBillingService.nativeRestoreTransaction();
		PlayStore.addOwned("gems", "t1");
		PlayStore.addOwned("coins", "t2");
		GoogleBillingService.nativeRestoreTransaction();
		assertEquals("varifyTransaction(" + PlayStore.purchaseData("gems", "t1", "") + ")", nextCall());
		assertEquals("varifyTransaction(" + PlayStore.purchaseData("coins", "t2", "") + ")", nextCall());
	}

	@Test
	public void freedomIsFoundByLauncherLabel() {
		// The answer is 0 until a launcher ResolveInfo labelled Freedom is added for the launcher
		// intent, and 1 after.
		assertEquals(0, GoogleBillingService.nativeIsFreedom());
		ResolveInfo freedom = new ResolveInfo();
		freedom.activityInfo = new ActivityInfo();
		freedom.activityInfo.packageName = "cc.madkite.freedom";
		freedom.activityInfo.name = "Main";
		freedom.activityInfo.applicationInfo = new ApplicationInfo();
		freedom.activityInfo.applicationInfo.nonLocalizedLabel = "Freedom";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, freedom);
		assertEquals(1, GoogleBillingService.nativeIsFreedom());

		GoogleBillingService.nativeShowFreedomError();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Payment is not available!"));
	}

	@Test
	public void amazonConsumableReachesGameOtherAnswersDoNot() throws Exception {
		// The first purchase has no response set, and the second answers with an ENTITLED receipt;
		// neither may reach the game, so the only call is for the CONSUMABLE one.
		AmazonBilling.nativeMakePurchase("coins");
		PurchasingManager.setNextResponse(new PurchaseResponse(PurchaseRequestStatus.SUCCESSFUL,
				new Receipt(Receipt.ItemType.ENTITLED, "e1", "level_pack"), "user1"));
		AmazonBilling.nativeMakePurchase("level_pack");
		PurchasingManager.setNextResponse(new PurchaseResponse(PurchaseRequestStatus.SUCCESSFUL,
				new Receipt(Receipt.ItemType.CONSUMABLE, "c1", "coins"), "user1"));
		AmazonBilling.nativeMakePurchase("coins");
		idle();
		String call = nextCall();
		assertTrue(call, call.startsWith("varifyTransaction("));
		// Index 18 is the length of "varifyTransaction(", so the substring is the JSON without the
		// closing parenthesis.
		JSONObject json = new JSONObject(call.substring(18, call.length() - 1));
		assertEquals("c1", json.getString("purchaseToken"));
		assertEquals("coins", json.getString("sku"));
		assertEquals("user1", json.getString("userId"));
	}
}
