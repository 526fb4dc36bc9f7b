// Stand-in for Amazon In-App Purchasing v1 (a billing service, not rebuilt).
package com.amazon.inapp.purchasing;

public class Receipt {
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final ItemType mItemType;
	private final String mPurchaseToken;
	private final String mSku;

	public Receipt(ItemType itemType, String purchaseToken, String sku) {
		mItemType = itemType;
		mPurchaseToken = purchaseToken;
		mSku = sku;
	}

	public ItemType getItemType() {
		return mItemType;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}

	public String getSku() {
		return mSku;
	}
}
