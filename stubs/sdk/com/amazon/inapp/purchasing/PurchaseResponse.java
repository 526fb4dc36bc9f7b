// Stand-in for Amazon In-App Purchasing v1 (a billing service, not rebuilt).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;
	private final String mUserId;

	public PurchaseResponse(PurchaseRequestStatus status, Receipt receipt, String userId) {
		mStatus = status;
		mReceipt = receipt;
		mUserId = userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}

	public String getUserId() {
		return mUserId;
	}
}
