/*
 * Receives purchase responses from the Amazon purchasing library and handles each one on an
 * AsyncTask. A successful consumable purchase is packed as JSON with its token, SKU and user id.
 * That JSON is then posted to the activity's GL view queue, so the native varifyTransaction runs
 * on that thread. The activity passed in must be a RenririoActivity, because it is cast and its GL
 * view is used.
 */
package com.renririo.lib.billing;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.renririo.lib.game.RenririoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonPurchasingObserver extends BasePurchasingObserver {
	
	private static final String TAG = "Amazon-IAP";
	
    private static final String OFFSET = "offset";
    private static final String START_DATE = "startDate";
	
	/**
	 * This is implemented in native code and is called only from the event queued on the GL view.
	 */
	private static native void varifyTransaction(final String aJson);
	
	private RenririoActivity mActivity = null;
	
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
        @Override
        protected void onPostExecute(final Boolean aSuccessFulPurchase) {
            super.onPostExecute(aSuccessFulPurchase);
        }
        
		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(final PurchaseResponse... aParams) {
		    // Only the first parameter is read, and onPurchaseResponse always passes exactly one.
		    final PurchaseResponse response = aParams[0];
		    Boolean bres = false;
		   switch (response.getPurchaseRequestStatus()) {
		        case SUCCESSFUL:
		        final Receipt receipt = response.getReceipt();
		            String strJson;
		            
		            // Other item types fall to default and are still marked successful, but native
		            // code is not notified.
		            switch (receipt.getItemType()) {
						case CONSUMABLE:
							JSONObject json = new JSONObject();
							try {
								json.put("purchaseToken", receipt.getPurchaseToken());
			                    json.put("sku", receipt.getSku());
			                    json.put("userId", response.getUserId());
			                    strJson = json.toString();
			                    // The event is queued so that varifyTransaction runs on the GL
			                    // thread rather than on this background thread.
			                    mActivity.getGLView().queueEvent(new Runnable() {
									@Override
									public void run() {
										varifyTransaction(strJson);
									}
								});
							    
			                } catch (JSONException e) {
								e.printStackTrace();
							}
			                break;
						default:
							break;
		            }
		            bres = true;
		            break;
		        case FAILED:
		            break;
		        // ALREADY_ENTITLED counts as success, but nothing is sent to native code.
		        case ALREADY_ENTITLED:
		            bres = true;
		            break;
		            
		        case INVALID_SKU:
		            break;
		    }
		   
		   // The result only reaches onPostExecute, which does nothing with it.
		   return bres; 
		}
		
	}

	public AmazonPurchasingObserver(final Activity aActivity) {
	   
		super(aActivity);
		// The cast throws ClassCastException if the activity is not a RenririoActivity.
		mActivity = (RenririoActivity)aActivity;
	}

	
	@Override
	    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
	        //This is the callback for a purchase call that is initiated by calling PurchasingManager.initiatePurchaseRequest().
	        Log.v(TAG, "onPurchaseResponse recieved");
	        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
	        
	        //Use an AsyncTask to keep from blocking the UI
	        final PurchaseAsyncTask task = new PurchaseAsyncTask();
	        task.execute(purchaseResponse);
	    }
	
}
