// Stand-in for Google Play services' advertising id client (an ad service, not rebuilt):
// one random id kept for the process, limit-ad-tracking off.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final String sId = UUID.randomUUID().toString();

	public static class Info {
		public String getId() {
			return sId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return false;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// Works on the main thread; Google's throws there.
		return new Info();
	}
}
