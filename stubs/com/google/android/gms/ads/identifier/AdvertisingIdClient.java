// Stand-in for the Google Play services advertising-id client: one random id a run, tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	private static final String sId = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return new Info();
	}

	public static class Info {
		public String getId() { return sId; }
		public boolean isLimitAdTrackingEnabled() { return false; }
	}
}
