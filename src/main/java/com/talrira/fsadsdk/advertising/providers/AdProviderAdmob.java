/*
 * AdMob banner provider. createInternal builds an AdView, sizes it by getOptimalSlotSize unless a
 * fixed AdSize was passed in, adds it invisible to the ad target and starts a load. The nested
 * listener turns load results into onAdViewSuccess or onAdViewFailed, and counts an opened ad as a
 * click. The view is held in a static field, so all AdProviderAdmob instances share it.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class AdProviderAdmob extends AdProvider {

	/**
	 * Each callback first checks for a null view, which happens once closeInternal has run.
	 */
	protected class AdListener extends com.google.android.gms.ads.AdListener {

		private AdManager adManager;

		public AdListener(AdManager adManager) {
			this.adManager = adManager;
		}

		@Override
		public void onAdClosed() {
			super.onAdClosed();
		}

		@Override
		public void onAdFailedToLoad(int error) {
			if (mAdView == null) {
				AdUtils.log("Can't onAdFailedToLoad admob, view is null");
			} else {
				AdUtils.log("admob Ad failed to load with error code: "
						+ AdRequestErrors.fromInteger(error));

				onAdViewFailed();
			}

		}

		@Override
		public void onAdLeftApplication() {
			AdUtils.log("Adbmob left application...");
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();

			if (null == mAdView) {
				AdUtils.log("Can't load admob ad, view is null");
				// With a null view, hideInternal only logs.
				hide();
			} else {
				onAdViewSuccess();
			}
		}

		@Override
		public void onAdOpened() {
			AdUtils.log("Admob - ad opened");
			recordClick();

		}
	}

	/**
	 * Static, so closing or creating through any instance affects the view seen by all of them.
	 */
	private static AdView mAdView = null;

	/**
	 * An empty value means a plain request with no test device.
	 */
	private String deviceId = "";

	private String mProviderName = "admob";
	private String mAdmobPubId;
	private AdSize mAdSize = null;

	/**
	 * Largest first, because getOptimalSlotSize returns the first size that fits.
	 */
	private List<BannerSizes> bannerSizesMap = new ArrayList<BannerSizes>(
			Arrays.asList(BannerSizes.BANNER_728X90,
					BannerSizes.BANNER_468X60,
					BannerSizes.BANNER_320X50));

	public AdProviderAdmob(String pubId) {
		super();
		mAdmobPubId = pubId;
	}

	public AdProviderAdmob(String pubId, AdSize adSize) {
		super();
		mAdmobPubId = pubId;
		mAdSize = adSize;
	}

	public AdProviderAdmob(String pubId, String deviceId) {
		super();
		mAdmobPubId = pubId;
		this.deviceId = deviceId;
	}

	@Override
	protected void closeInternal() {
		if (mAdView != null) {
			getAdTarget().removeView(mAdView);
			mAdView.destroy();
			mAdView = null;
		} else {
			AdUtils.log("Can't close admob, view is null");
		}
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			mAdView = new AdView(getActivity());
			mAdView.setAdUnitId(mAdmobPubId);
			mAdView.setAdListener(new AdListener(
					getAdManager()));
			BannerSizes size = getOptimalSlotSize(getActivity(),
					bannerSizesMap);
			AdUtils.log("Optimal banner size for Admob is " + size);

			// A size passed to the constructor takes precedence over the computed one.
			AdSize adSize = mAdSize != null ? mAdSize : BannerSizes.toAdSize(size);
			AdUtils.log("AdMob banner size actual " + adSize);
			mAdView.setAdSize(adSize);
			mAdView.setBackgroundColor(Color.TRANSPARENT);
			AdRequest adRequest;

			if (!deviceId.equalsIgnoreCase("")) {
				// for testing device + emulator (test ads)
				adRequest = new AdRequest.Builder().addTestDevice(deviceId)
						.build();
			} else {
				adRequest = new AdRequest.Builder().build();

			}

			mAdView.loadAd(adRequest);
			getAdTarget().addView(mAdView, adParams);
			// The view stays invisible until onAdViewSuccess, show or resume calls showInternal.
			mAdView.setVisibility(View.INVISIBLE);
			mAdView.setContentDescription(getName());

			AdUtils.log(getName() + " - onProviderCreate");

		} catch (Exception e) {
			AdUtils.log("Error initialising AdMob provider: " + e.getMessage());
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		if (null != mAdView) {
			mAdView.setVisibility(View.GONE);
			mAdView.setEnabled(false);
		} else {
			AdUtils.log("Can't hide admob, view null");
		}
	}

	@Override
	public void pauseInternal() {
		if (mAdView != null) {
			AdUtils.log("Pausing Google AdMob");
			mAdView.pause();
			
			// hide() queues a further task, so hideInternal runs on a later UI pass after the
			// pause.
			hide();
		} else {
			// A missing view during pause, resume or show is reported to the AdManager as a failed
			// ad.
			onAdViewFailed();
			AdUtils.log("Can't pause admob, view null");
		}
	}

	@Override
	protected void refreshInternal() {
	}

	@Override
	protected void resumeInternal() {

		if (mAdView != null) {
			AdUtils.log("Admob resume");
			mAdView.resume();
			showInternal();
		} else {
			onAdViewFailed();
			AdUtils.log("Can't resume admob, view null");
		}
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {

		if (null != mAdView) {
			mAdView.setVisibility(View.VISIBLE);
			mAdView.setBackgroundColor(Color.TRANSPARENT);
			mAdView.requestLayout();
			mAdView.setEnabled(true);
			AdUtils.log("admob - Show ad");
		} else {
			onAdViewFailed();
			AdUtils.log("Can't show admob, view null");
		}

	}
}
