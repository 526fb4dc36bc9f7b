/*
 * Wraps the in-app billing service at API version 3 for native game code, through static native*
 * entry points on a lazily created singleton. The ServiceConnection held here fills mService once
 * it is bound, and setActivity must come first because every call uses the activity. A purchase
 * starts a buy intent that carries a random payload. The activity result is accepted only if it
 * returns that payload, and its JSON goes to the native varifyTransaction on the GL thread.
 * Restores send each owned purchase through the same native call, and nativeCompleteTransaction
 * consumes a purchase by its token.
 */
package com.renririo.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.renririo.lib.game.RenririoActivity;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingService {
	private RenririoActivity mActivity;

	private IInAppBillingService mService;
	
	private ServiceConnection mServiceConnection;
	
	private String mSign;
	private String mAPIKey;
	private static GoogleBillingService inst = null;
	
	public GoogleBillingService() {
		mAPIKey = "";
		mService = null;
		mActivity = null;
		mSign = "";
		
		// mService stays null until the connection is established and is reset to null on
		// disconnect.
		mServiceConnection = new ServiceConnection() {
		    @Override
		    public void onServiceDisconnected(ComponentName name) {
		        mService = null;
		    }

		    @Override
		    public void onServiceConnected(ComponentName name, 
		        IBinder service) {
		        mService = IInAppBillingService.Stub.asInterface(service);
		    }
		};
	}
	
	public RenririoActivity getActivity() {
		return mActivity;
	}
	
	public static GoogleBillingService sharedGoogleBilling() {
		if (inst == null) {
			inst = new GoogleBillingService();
		}
		return inst;
	}
	
	public void setActivity(RenririoActivity aActivity) {
		mActivity = aActivity;
	}

	public ServiceConnection getServiceConnection() {
		return mServiceConnection;
	}
	
	public void completeTransaction(final String aProductToken) {
		// The purchase is consumed off the calling thread; a RemoteException is only printed, so
		// the caller gets no result.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
				    mService.consumePurchase(3, mActivity.getPackageName(), aProductToken);
				} 
				catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
	
	public void restorePurchases() {
		Bundle ownedItems;
		try {
			// Passing null as the continuation token fetches only the first page of owned "inapp"
			// items.
			ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
			if (ownedItems != null) {
		        int response = ownedItems.getInt("RESPONSE_CODE");
		        if (response == 0) {
		           ArrayList<String>  purchaseDataList =
		              ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		            
		           for (int i = 0; i < purchaseDataList.size(); ++i) {
		              String purchaseData = purchaseDataList.get(i);
		              try {
		            	  JSONObject jo = new JSONObject(purchaseData);
		            	  // Parsing through JSONObject checks each entry; a bad entry is logged
		            	  // and the loop moves on to the next one.
		            	  final String strJson = jo.toString();
		            	  mActivity.getGLView().queueEvent(new Runnable() {
							@Override
							public void run() {
								varifyTransaction(strJson);
							}
		            	  });
		              }
		              catch (Exception e) {
		            	  e.printStackTrace();
		              }
		           }
		        }
		     }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void makePurchase(final String aSKU) {
		try {
			// A fresh payload is stored for each request, so a later purchase overwrites it and an
			// earlier result then fails the check in handleActivityResult.
			mSign = generateSign();
			Bundle buyIntentBundle = mService.getBuyIntent(3, mActivity.getPackageName(), aSKU, "inapp", mSign);
			
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Request code 1001 is what handleActivityResult matches to claim this result.
			mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, 
					new Intent(), 0, 0, 0);
			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for every result with request code 1001, even a cancelled or rejected one, so
	 * the caller treats it as handled.
	 */
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		if (aRequestCode != 1001) {
			return false;
		}
		else {
			try {
		        String purchaseData = aData.getStringExtra("INAPP_PURCHASE_DATA");

		        if (aResultCode == Activity.RESULT_OK) {
		            try {
						JSONObject jo = new JSONObject(purchaseData);
						final String strJson = jo.toString();
						
						// Only accept purchases carrying the payload sent with this request
						String signCheck = jo.getString("developerPayload");
						// For example, if the returned developerPayload differs from the stored
						// 32-character mSign by one character, compareTo is nonzero and nothing
						// reaches native code.
						if (signCheck.compareTo(mSign) == 0) {
							mActivity.getGLView().queueEvent(new Runnable() {
								
								@Override
								public void run() {
									varifyTransaction(strJson);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    }
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Builds a 32-character payload by drawing each character uniformly by index from a fixed
	 * string, so any character repeated in that string is drawn more often.
	 */
	private String generateSign() {
		Random rand = new SecureRandom();
		String buff = "qwertyuioplkjhhgffdazxcvbnmSJDK973625170zxcvbnmjvnsfjhvogPDAJMBYWNMZjfpigoriogjfxdpoorjd47985484513ACGUOPPLBVvCXSDFGjjAkaldPOQIWEUYIZBJFDHKSNC1384864hshkabnzsdqetfbgxhmtgcbbvljldsfvhaui";
		String sign = "";
		for (int i = 0; i < 32; ++i) {
			sign += buff.charAt(rand.nextInt(buff.length()));
		}
		return sign;
	}
	
	/**
	 * Scans the launcher activities and returns 1 when any app label equals the fixed name
	 * compared below; otherwise it returns 0.
	 */
	public static int  nativeIsFreedom() {
		int bres = 0;
		try {
			PackageManager pm = GoogleBillingService.sharedGoogleBilling().getActivity().getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
			Iterator<ResolveInfo> appIter = appList.iterator();
			ResolveInfo appInfo;
			while (appIter.hasNext()) {
				appInfo = appIter.next();
				// The UTF-8 round trip leaves the label unchanged; it only adds the checked
				// encoding exception that is caught below.
				String pkgName = new String(appInfo.activityInfo.applicationInfo.loadLabel(pm).toString().getBytes("UTF-8"), "UTF-8");
				if (pkgName.compareTo("Freedom") == 0) {
					return 1;
				}
			}
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return bres;
	}
	
	public static void  nativeShowFreedomError() {
		// The dialog is posted to the UI thread, where dialogs must be created; it cannot be
		// cancelled, so it closes only through OK.
		GoogleBillingService.sharedGoogleBilling().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleBillingService.sharedGoogleBilling().getActivity());
				builder.setMessage("Payment is not available! Remove third-party software from your device and try again.")
				       .setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert11 = builder.create();
				alert11.show();
			}
		});
	}
	
	public static void nativeMakePurchase(String aSKU) {
		GoogleBillingService.sharedGoogleBilling().makePurchase(aSKU);
	}
	
	public static void nativeCompleteTransaction(String aToken) {
		GoogleBillingService.sharedGoogleBilling().completeTransaction(aToken);
	}
	
	public static void nativeRestoreTransaction() {
		GoogleBillingService.sharedGoogleBilling().restorePurchases();
	}
	
	/**
	 * This native handler is shared by purchase results and restores, and it receives the purchase
	 * JSON as a string.
	 */
	private static native void varifyTransaction(final String aJSON);
}
