/*
 * Gathers device and app identifiers for tracking code as static calls that read the running
 * activity from RenririoActivity.instanc, so they work only after that activity's onCreate has set
 * it. getIdThread fetches the advertising ID once on a background thread and caches it in two
 * volatile fields, which getIDFA and getIDFAStatus read. The other getters query the system on
 * each call and return a placeholder string when the lookup throws.
 */
package com.renririo.lib.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AndroidTrackerParam {
	/**
	 * Written by the worker thread and read from others; volatile makes the written value visible
	 * without locking, and it stays null until a fetch succeeds.
	 */
	private static volatile String mIDFA = null;
	private static volatile boolean mIDFAStatus = false;
	
	public static String getIDFA() {
		return (mIDFA == null) ? "" : mIDFA;
	}
	
	/**
	 * Returns 1 when the user has limited ad tracking, and 0 otherwise or before the fetch
	 * finishes.
	 */
	public static int getIDFAStatus() {
		return (mIDFAStatus == false) ? 0 : 1;
	}
	
	/**
	 * The Play services advertising-ID call blocks, so it runs on its own thread; any of the
	 * caught failures leaves the cached values unchanged.
	 */
	public static void getIdThread(){
		Runnable r = new Runnable() {
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(RenririoActivity.instanc);
					String id = adInfo.getId();
					boolean isLAT = adInfo
							.isLimitAdTrackingEnabled();
					
					mIDFA = id;
					mIDFAStatus = isLAT;
					
					Log.e("IDFA", "mIDFA = " + mIDFA);
					Log.e("IDFA", "mIDFAStatus = " + mIDFAStatus);

				} catch (IOException e) {
					Log.e("IDFA", String.valueOf(e.getMessage()));
				} catch (IllegalStateException e) {
					Log.e("IDFA", String.valueOf(e.getMessage()));
				} catch (GooglePlayServicesNotAvailableException e) {
					Log.e("IDFA", String.valueOf(e.getMessage()));
				} catch (GooglePlayServicesRepairableException e) {
					Log.e("IDFA", String.valueOf(e.getMessage()));
				}
			}
		};
		
		Thread th = new Thread(r);
		th.start();
	}
	
	public static String getUDID() {
		// "Null" is returned if the lookup throws, for example while instanc is still null.
		String uuid = "Null";

		try {
			uuid = Settings.Secure.getString(RenririoActivity.instanc.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uuid;
	}

	public static int isKindleFire() {
		// Exact, case-sensitive match on the manufacturer string.
		Boolean isKindle = Build.MANUFACTURER.equals("Amazon");
		return isKindle ? 1 : 0;
	}

	public static String getIDTelefonia() {
		String telefoniaID = "NULL";

		try {
			TelephonyManager tManager = (TelephonyManager) RenririoActivity.instanc.getSystemService(Context.TELEPHONY_SERVICE);

			if (tManager.getDeviceId() != null) {
				telefoniaID = tManager.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return telefoniaID;
	}

	public static String getMacAddress() {
		String macAddress = "Null";

		try {
			WifiManager wimanager = (WifiManager) RenririoActivity.instanc.getSystemService(Context.WIFI_SERVICE);

			if (wimanager != null)
				macAddress = wimanager.getConnectionInfo().getMacAddress();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return macAddress;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getOS() {
		// For example, API level 30 gives "Android 30".
		return "Android " + Build.VERSION.SDK_INT;
	}

	public static String getAppVersion() {
		String appVersion = "";
		// Any failure, such as the package lookup throwing, leaves the empty string.
		try {
			String packageName = RenririoActivity.instanc.getPackageName();
			PackageInfo pinfo = RenririoActivity.getContext().getPackageManager()
					.getPackageInfo(packageName, 0);
			appVersion = pinfo.versionName;
		} catch (Exception e) {

		}
		return appVersion;
	}

}
