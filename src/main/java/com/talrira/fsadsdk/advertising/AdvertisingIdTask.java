/*
 * Fetches the device's advertising ID info off the UI thread through Google Play services'
 * AdvertisingIdClient. Back on the UI thread, it stores the ID and the limit-ad-tracking flag
 * through ApplicationSettings. A failed lookup is logged and yields null, so onPostExecute writes
 * nothing and any earlier stored values stay.
 */
package com.talrira.fsadsdk.advertising;

import android.os.AsyncTask;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;

public class AdvertisingIdTask extends AsyncTask<Void, Info, Info>{
	private AdManager mAdManager = null;
	
	public AdvertisingIdTask(AdManager adManager)
	{
		mAdManager = adManager;
	}
	
	@Override
	protected Info doInBackground(Void... arg0) {
		Info adInfo = null;
		try
		{
			AdUtils.log("Async: Retrieving advertising id info");
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAdManager.getActivity());
		}
		catch(Exception e)
		{
			AdUtils.log("Error getting advertising ID info: " + e.getMessage());
		}
		return adInfo;
	}
	
	@Override
	protected void onPostExecute(Info result)
	{
		try
		{
			if(result != null)
			{
				AdUtils.log("ASync: putting advertising id into prefs - ID = " + result.getId());
				ApplicationSettings.setValue(mAdManager.getActivity(), "AdvertisingId", result.getId()); 
				// The flag is stored as the string "1" or "0" because ApplicationSettings keeps
				// only strings; getValueInt can parse it back to 1 or 0.
				ApplicationSettings.setValue(mAdManager.getActivity(), "LimitedTracking", result.isLimitAdTrackingEnabled() ? "1" : "0");
			}
		}
		catch(Exception e)
		{
			AdUtils.log("Error getting advertising ID info: " + e.getMessage());
		};
	}
}
