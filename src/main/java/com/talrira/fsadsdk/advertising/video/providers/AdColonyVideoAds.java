/*
 * Wraps the AdColony rewarded-video SDK behind VideoAdProvider. The constructor configures the SDK
 * and registers this object for both availability and reward callbacks. Availability events set
 * mHasCampaigns, which hasCampaigns and playVideo read, and reward events go to the listener held
 * by the base class.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

public class AdColonyVideoAds extends VideoAdProvider implements AdColonyV4VCListener, AdColonyAdAvailabilityListener {

	private Activity mActivity = null;
	/**
	 * Stays false until the SDK sends its first availability callback, so until then playVideo
	 * refuses to show anything.
	 */
	private boolean mHasCampaigns = false;
	private String mZoneID;
	private String mApplicationID;
	private String mClientOptions;
	
	private static final String TAG = "adcolonyVid";
	

	public AdColonyVideoAds(Activity activity, String clientOptions, String appID, String zoneID) {
		setName(TAG);
		setProviderID(VIDEO_AD_PROVIDER_ADCOLONY);
		mActivity = activity;
		
		mApplicationID = appID;
		mZoneID = zoneID;
		mClientOptions = clientOptions;
		
		AdColony.configure(mActivity, mClientOptions, mApplicationID, mZoneID);
		AdColony.addV4VCListener( this );
		AdColony.addAdAvailabilityListener( this );
		
	}

	public boolean hasCampaigns() {
		return mHasCampaigns;
	}

	/**
	 * The zone id is not checked, so whatever availability arrives overwrites the flag.
	 */
	public void onAdColonyAdAvailabilityChange( boolean available, String zone_id ) {
		mHasCampaigns = available;
		
		AdUtils.log("Availability changed: "+available);
		
	}

	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {

		// A listener must be set through setListener before a reward arrives; otherwise this call
		// throws a NullPointerException.
		if (reward.success()) {
			mVideoAdListener.onAdViewed();
		} else {
			mVideoAdListener.onAdFailed();
		}

	}

	public void pause() {
		AdColony.pause();
	}

	public boolean playVideo() {

		if (!hasCampaigns()) {
			AdUtils.log("AdColony : No video ads available");
			return false;
		}

		// The ad is built for the configured zone, and playVideo returns true as soon as show is
		// called, before any reward callback.
		new AdColonyV4VCAd( mZoneID ).show();
		
		return true;
	}

	public void resume(Activity activity) {
		mActivity = activity;
		AdColony.resume(mActivity);
	}
}
