/*
 * Amazon banner provider that acts as its own ad listener. createInternal closes any earlier
 * layout, registers the app key with AdRegistration (turning on logging and testing when asked),
 * adds a new AdLayout to the ad target and loads an ad. The load callbacks forward to
 * onAdViewSuccess or onAdViewFailed only while the layout still exists. refreshInternal loads a
 * new ad into the same layout, and the pause and resume hooks do nothing.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.view.View;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class AdProviderAmazon extends AdProvider implements AdListener {

	private AdLayout adView;
	private String appKey;
	/**
	 * Hides the base class's portraitOnly, so the constructor's value is not visible through the
	 * AdProvider field.
	 */
	boolean portraitOnly = false;
	private String mProviderName = "amazon";

	public AdProviderAmazon(String appKey) {
		super();
		this.appKey = appKey;
	}

	public AdProviderAmazon(String appKey, boolean portraitOnly) {
		super();
		this.appKey = appKey;
		this.portraitOnly = portraitOnly;
	}

	@Override
	protected void closeInternal() {
		if (adView != null) {
			getAdTarget().removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			// Closing first removes the earlier layout from the ad target, so a re-create does not
			// stack views.
			if (adView != null) {
				closeInternal();
			}

			AdUtils.log(getName() + " - onProviderCreate");
			AdRegistration.setAppKey(appKey);
			

			// These calls only switch logging and testing on; nothing here switches them off
			// again.
			if(AdUtils.logEnabled){
				AdRegistration.enableLogging(true);
				
			}
			
			if(testMode)
				AdRegistration.enableTesting(true);
			adView = new AdLayout(getActivity());
			adView.setListener(this);
			// Unlike the AdMob view, the layout is added without being set invisible.
			getAdTarget().addView(adView, adParams);
			adView.setContentDescription(getName());

			AdTargetingOptions adOptions = new AdTargetingOptions();

			adView.loadAd(adOptions);
		} catch (Exception e) {
			e.printStackTrace();
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdCollapsed(Ad ad) {

	}

	@Override
	public void onAdDismissed(Ad ad) {

	}

	@Override
	public void onAdExpanded(Ad ad) {

	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		AdUtils.log("Ad failed to load. Code: " + error.getCode()
				+ ", Message: " + error.getMessage());
		// A callback arriving after closeInternal finds a null layout and is ignored.
		if (adView != null) {
			AdUtils.log(getName() + " - Ad loading failed - "
					+ error.getMessage());
			onAdViewFailed();
		}
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {
		AdUtils.log("Amazon onAdLoaded");

		if (adView != null) {
			AdUtils.log(getName() + " - Ad loaded");
			onAdViewSuccess();
		}
	}

	@Override
	protected void pauseInternal() {
	}

	@Override
	protected void refreshInternal() {
		if (adView != null) {
			AdTargetingOptions adOptions = new AdTargetingOptions();
			adView.loadAd(adOptions);
		}
	}

	@Override
	protected void resumeInternal() {
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
	}
}
