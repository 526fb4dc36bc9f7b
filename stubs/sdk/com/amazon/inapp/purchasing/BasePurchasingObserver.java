// Stand-in for Amazon In-App Purchasing v1 (a billing service, not rebuilt).
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public abstract void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
