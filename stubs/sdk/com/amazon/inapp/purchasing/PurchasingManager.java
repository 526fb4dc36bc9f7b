// Stand-in for Amazon In-App Purchasing v1 (a billing service, not rebuilt): every purchase
// request is answered FAILED (unpaid) on the main thread, unless a test's own call to
// setNextResponse gave the next answer.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

public class PurchasingManager {
	private static BasePurchasingObserver sObserver = null;
	private static PurchaseResponse sNextResponse = null;

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	public static void setNextResponse(PurchaseResponse response) {
		sNextResponse = response;
	}

	/**
	 * Returns no request id, unlike Amazon's, which returns one.
	 */
	public static void initiatePurchaseRequest(String sku) {
		final PurchaseResponse response = (sNextResponse != null) ? sNextResponse
				: new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null, null);
		sNextResponse = null;
		final BasePurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (observer != null)
					observer.onPurchaseResponse(response);
			}
		});
	}
}
