// Stand-in for the Google Play Store's billing service (billing v3, not rebuilt), bound in-process
// through Robolectric for the BIND intent. Buying hands back a buy screen carrying the sku and
// payload; nothing is owned unless a test's own call adds it; consuming removes an owned purchase.
package com.renririo.game;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Shadows;

public class PlayStore extends IInAppBillingService.Stub {
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	public static volatile String lastPayload = null;
	private final Context context;

	private PlayStore(Context context) {
		this.context = context;
	}

	/** Answers the library's bind intent with a new store; owned purchases are forgotten. */
	public static void register(Application application) {
		owned.clear();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "PlayStore"), new PlayStore(application));
	}

	/** Purchase data as the store signs it over to the game. */
	public static String purchaseData(String sku, String token, String payload) {
		try {
			return new JSONObject().put("productId", sku).put("purchaseToken", token)
					.put("developerPayload", payload).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A test's own call: the user owns this purchase. */
	public static synchronized void addOwned(String sku, String token) {
		owned.put(token, purchaseData(sku, token, ""));
	}

	public static synchronized int ownedCount() {
		return owned.size();
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		lastPayload = payload;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE");
		buyScreen.putExtra("sku", sku).putExtra("developerPayload", payload);
		Bundle result = new Bundle();
		// Always 0, even for an owned sku, where the Play Store answers 7.
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, 0));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		synchronized (PlayStore.class) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// Gives no item or signature lists, unlike the Play Store's answer.
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
			return result;
		}
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (PlayStore.class) {
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
