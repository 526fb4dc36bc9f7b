/*
 * Keeps one lazily created instance that forwards SKU purchase requests from native code to the
 * Amazon PurchasingManager. setActivity creates and registers the observer that receives the
 * responses to those requests.
 */
package com.renririo.lib.billing;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.renririo.lib.game.RenririoActivity;

public class AmazonBilling {
	public static AmazonBilling		inst = null;
	
	private AmazonPurchasingObserver 		mObserver = null;
	
	public static String 					userId;
	
	private RenririoActivity mActivity;
	
	public AmazonBilling() {
		mActivity = null;
	}
	
	/**
	 * This is not synchronized; the first caller creates the shared instance.
	 */
	public static AmazonBilling shared() {
		if (inst == null) {
			inst = new AmazonBilling();
		}
		return inst;
	}
	
	public void setActivity(RenririoActivity aActivity) {
		mActivity = aActivity;

		mObserver = new AmazonPurchasingObserver(mActivity);
		PurchasingManager.registerObserver(mObserver);
	}
	
	public void makePurchase(String aSKU) {
		PurchasingManager.initiatePurchaseRequest(aSKU);
	}
	
	public static void nativeMakePurchase(String aSKU) {
		AmazonBilling.shared().makePurchase(aSKU);
	}

}
