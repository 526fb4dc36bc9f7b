/*
 * Gathers device and install details for tracking and keeps per-install state in private
 * SharedPreferences. setActivity must come first: it supplies the context that getSetting and the
 * device lookups use. It also starts a background thread that fills in the advertising id. User
 * id, soc id, secret key and app group live only in memory. Counters, flags, partner and track
 * data and the generated uid are written with commit and so survive restarts.
 */
package com.renririo.lib.mtm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class MtmConfig {
	
	private String mUserId = null;
	private String mSocId = null;
	private String mAppGroup = null;

	/**
	 * Opened lazily by getSetting on first use; reading or writing a stored value before
	 * setActivity leaves mActivity null and throws NullPointerException.
	 */
	private SharedPreferences mSettings = null;
	private Activity mActivity = null;
	private String PREFS_NAME = "MTM_TRACKING_SETTING";
	private String mSecretKey = null;
	
	/**
	 * Written by the advertising-id thread and read from other threads, hence volatile; stays null
	 * and false if the fetch fails.
	 */
	private volatile String mIDFA = null;
	private volatile boolean mIDFAStatus = false;
	
	private SharedPreferences getSetting(){
		if(mSettings == null){
			mSettings = mActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}
		return mSettings;
	}
	
	public void setActivity(Activity aActivity){
		mActivity = aActivity;
		// Each call starts a new lookup thread.
		getIdThread();
	}
	public Activity getActivity(){
		return mActivity;
	}
	
	public String getIDFA() {
		// Returns an empty string until the lookup has finished, or if it failed.
		return ((mIDFA == null)?"":mIDFA);
	}
	public boolean getIDFAStatus() {
		return mIDFAStatus;
	}
	
	public String getUserId(){
		return mUserId;
	}
	public void setUserId(String aUserId){
		mUserId = aUserId;
	}
	public void setSocId(String aSocId){
		mSocId = aSocId;
	}
	public String getSocId(){
		return mSocId;
	}
	
	public void setLastLog(int time) {
		Editor editor = getSetting().edit();
		editor.putInt("lastLog", time);
		// commit writes synchronously, so the value is stored when the method returns.
		editor.commit();
	}
	public int getLastLog() {
		// Each getter here returns its default, 0, false or an empty string, when nothing was
		// stored under its key.
		return getSetting().getInt("lastLog", 0);
	}
	public void setCreated(int time) {
		Editor editor = getSetting().edit();
		editor.putInt("created", time);
		editor.commit();
	}
	public int getCreated() {
		return getSetting().getInt("created", 0);
	}
	
	public void setPayCount(int count) {
		Editor editor = getSetting().edit();
		editor.putInt("pay_count", count);
		editor.commit();
	}
	public int getPayCount() {
		return getSetting().getInt("pay_count", 0);
	}
	public void setMoney(float money) {
		Editor editor = getSetting().edit();
		editor.putFloat("money", money);
		editor.commit();
	}
	public float getMoney() {
		return getSetting().getFloat("money", 0);
	}
	
	public void setFlagOrganicParams() {
		Editor editor = getSetting().edit();
		// Only sets the flag to true; nothing in this class clears it.
		editor.putBoolean("setOrganicParams", true);
		editor.commit();
	}
	public boolean getFlagOrganicParams() {
		return getSetting().getBoolean("setOrganicParams", false);
	}
	
	public void setPartnerInfo(String aPartnerInfo) {
		Editor editor = getSetting().edit();
		editor.putString("partnerInfo", aPartnerInfo);
		editor.commit();
	}
	public String getPartnerInfo() {
		return getSetting().getString("partnerInfo", "");
	}
	
	public void setTrackId(String aTrackId) {
		Editor editor = getSetting().edit();
		editor.putString("trackParam", aTrackId);
		editor.commit();
	}
	public String getTrackId() {
		return getSetting().getString("trackParam", "");
	}

	public void setCountBannerShow(int id, int count) {
		Editor editor = getSetting().edit();
		// One key per banner, for example id 7 gives banner_id_7.
		String key = "banner_id_" + id;
		editor.putInt(key, count);
		editor.commit();
	}	
	public int getCountBannerShow(int id) {
		String key = "banner_id_" + id;
		return getSetting().getInt(key, 0);
	}		
	
	public void setCustomEvent(String aEvent) {
		Editor editor = getSetting().edit();
		// Records only that the event happened, under customEvent_ plus its name; getCustomEvent
		// returns false for names never set.
		editor.putBoolean("customEvent_" + aEvent, true);
		editor.commit();
	}
	
	public Boolean getCustomEvent(String aEvent) {
		return getSetting().getBoolean("customEvent_" + aEvent, false);
	}
	
	public void setIsTrack(Boolean aIsTrack) {
		Editor editor = getSetting().edit();
		editor.putBoolean("isTrack", aIsTrack);
		editor.commit();
	}
	
	public Boolean getIsTrack() {
		return getSetting().getBoolean("isTrack", false);
	}
	
	public String getUserAgent(){
	     // Builds a string of the form Dalvik/<vm version> (Linux; U;<release>; <model>
	     // Build/<id>), with 1.0 used for an empty release.
	     StringBuilder result = new StringBuilder(64);
	     result.append("Dalvik/");
	     result.append(System.getProperty("java.vm.version")); // such as 1.1.0
	     result.append(" (Linux; U;");
	
	     String version = Build.VERSION.RELEASE; // "1.0" or "3.4b5"
	     result.append(version.length() > 0 ? version : "1.0");
	
	     // add the model for the release build
	     if ("REL".equals(Build.VERSION.CODENAME)) {
	         // The model is appended only on release builds, where the codename is REL, and only
	         // when it is non-empty.
	         String model = Build.MODEL;
	         if (model.length() > 0) {
	             result.append("; ");
	             result.append(model);
	         }
	     }
	     String id = Build.ID; // "MASTER" or "M4-rc20"
	     if (id.length() > 0) {
	         result.append(" Build/");
	         result.append(id);
	     }
	     result.append(")");
	     return result.toString();
	}

	public String getTrackingType(){
		return "referrer";
	}

	// MD5 of 32 random characters from buff followed by the hash of the current time
	public String generateUid() {
		Random rand = new Random();
		String buff = "qwertyuioplkjhhgffdazxcvbnmSJDK973625170zxcvbnmjvnsfjhvogPDAJMBYWNMZjfpigoriogjfxdpoorjd47985484513ACGUOPPLBVvCXSDFGjjAkaldPOQIWEUYIZBJFDHKSNC1384864hshkabnzsdqetfbgxhmtgcbbvljldsfvhaui";
		String sign = "";
		// Each of the 32 characters is drawn independently from buff, so characters can repeat.
		for (int i = 0; i < 32; i++) {
			sign = sign + buff.charAt(rand.nextInt(buff.length()));
		}
		Time now = new Time();
		now.setToNow();
		return MD5.encode(sign + now.hashCode());
	}
	
	public String getUid(){
		String uid = "";
		// The uid is generated once and then read back from preferences, so it stays the same for
		// this install until its data is cleared.
		if (getSetting().contains("uid")) {
			uid = getSetting().getString("uid", "");
		} else {
			uid = generateUid();
			SharedPreferences.Editor editor = getSetting().edit();
			editor.putString("uid", uid);
			editor.commit();
		}
		return uid;
	}
	
	public String getMacAddress(){
		// Returns the text Null when there is no Wi-Fi service or the lookup throws; otherwise
		// whatever the connection info reports is returned as is.
		String macAddress = "Null";
		try {
			WifiManager wimanager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			if (wimanager != null) {
				macAddress = wimanager.getConnectionInfo().getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	
	// Reads the stored install referrer, or returns "" if none was saved
	public String getReferrer(){
		String par = "";
    	
    	// The file sits in a files folder inside the app's own files directory.
    	String strFile = mActivity.getFilesDir()+"/files/Referrer.dat";
    	File mFile = new File(strFile); 
		if(!mFile.exists()){
			par = "";
	    } else {

		try {
			InputStream instream = new FileInputStream(mFile);
	
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String lineRef = "";
				while ((lineRef = buffreader.readLine()) != null) {
					// Lines are joined with no separator, so a file holding a and b on two lines
					// gives ab.
					par += lineRef;
				}
				buffreader.close();
			}
			instream.close();
		} catch (FileNotFoundException e) {
			// Read errors are printed, and whatever text was already read is returned.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    }
		return par;
	}
	
	public String getUDID(){
		// The text Null is returned if reading the Android id throws.
		String UDID = "Null";

		try {
			UDID = Secure.getString(mActivity.getContentResolver(),
	                Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return UDID;
	}
	
	public String getIDTelefonia(){
		// Returns the text NULL when the telephony service reports no device id or the call
		// throws.
		String telefoniaID = "NULL";
		try {
			TelephonyManager tManager = (TelephonyManager) mActivity
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager.getDeviceId() != null)
				telefoniaID = tManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return telefoniaID;
	}
	
	public String getDeviceModel(){
		return Build.MODEL;
	}
	
	public String getDeviceType(){
		return "android";
	}
	
	public String getOS(){
		// The API level as a decimal string, for example 19.
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	public void setSecretKey(String aSecretKey){
		mSecretKey = aSecretKey;
	}
	public String getSecretKey() {
		return mSecretKey;
	}

	public void setAppGroup(String aAppGroup){
		mAppGroup = aAppGroup;
	}
	public String getAppGroup() {
		return mAppGroup;
	}
	
	// Fetches the advertising id off the main thread
	public void getIdThread() {
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try {
					// getAdvertisingIdInfo throws IllegalStateException on the main thread, which
					// is why the lookup runs on its own thread.
					Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
					String id = adInfo.getId();
					boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					
					mIDFA = id;
					// isLAT is true when the user has limited ad tracking.
					mIDFAStatus = isLAT;
					
					Log.e("IDFA", "mIDFA = " + mIDFA);
					Log.e("IDFA", "mIDFAStatus = " + mIDFAStatus);
				} catch (IOException e) {
	                // Each failure is only logged and leaves mIDFA and mIDFAStatus as they were.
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
        
        // The thread is not kept, so it cannot be joined or checked later.
        Thread thread = new Thread(runnable);
        thread.start();
	}
}
