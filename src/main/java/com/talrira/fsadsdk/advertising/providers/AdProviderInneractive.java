package com.talrira.fsadsdk.advertising.providers;

import android.app.Activity;
import android.view.View;

import com.inneractive.api.ads.sdk.InneractiveAdManager;
import com.inneractive.api.ads.sdk.InneractiveAdView;
import com.inneractive.api.ads.sdk.InneractiveErrorCode;
import com.inneractive.api.ads.sdk.InneractiveMediationName;

/**
 * Inneractive banner provider. SDK results are passed on through onAdLoaded, onAdError and
 * onAdClicked.
 */
public class AdProviderInneractive extends AdProvider {
	private InneractiveAdView mBannerView;
	private String mProviderName = "inneractive";
	private String mAppID;
	private InneractiveAdView.InneractiveBannerAdListener mBannerListener;

	private Activity mActivity;

	public AdProviderInneractive(Activity activity, String appID) {
		mAppID = appID;
		mActivity = activity;
		InneractiveAdManager.initialize(mActivity);
	}

	@Override
	protected void closeInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
			getAdTarget().removeView(mBannerView);
		}
	}

	@Override
	protected void createInternal(boolean testMode) {
		mBannerView = new InneractiveAdView(mActivity, mAppID,
				InneractiveAdView.AdType.Banner);

		// Uses the base class layout params rather than computing a slot size.
		mBannerView.setLayoutParams(this.adParams);
		mBannerView.setMediationName(InneractiveMediationName.OTHER);
		mBannerView.setRefreshInterval(0);
		getAdTarget().addView(mBannerView);

		mBannerListener = new InneractiveAdView.InneractiveBannerAdListener() {

			@Override
			public void inneractiveAdWillOpenExternalApp(InneractiveAdView adView) {

			}

			@Override
			public void inneractiveBannerClicked(InneractiveAdView adView) {
				onAdClicked();

			}

			@Override
			public void inneractiveBannerCollapsed(InneractiveAdView adView) {

			}

			@Override
			public void inneractiveBannerExpanded(InneractiveAdView adView) {

			}

			@Override
			public void inneractiveBannerFailed(InneractiveAdView adView,
					InneractiveErrorCode errorCode) {
				onAdError();

			}

			@Override
			public void inneractiveBannerLoaded(InneractiveAdView adView) {
				onAdLoaded();

			}

			@Override
			public void inneractiveBannerResized(InneractiveAdView adView) {

			}

			// A default banner counts as a failure: the view is hidden and the provider reports it
			// failed.
			@Override
			public void inneractiveDefaultBannerLoaded(InneractiveAdView adView) {
				onAdError();

			}

			@Override
			public void inneractiveInternalBrowserDismissed(
					InneractiveAdView adView) {

			}

		};
		mBannerView.setContentDescription(getName());
		// The listener is set before loadAd so the first result reaches it.
		mBannerView.setBannerAdListener(mBannerListener);
		mBannerView.loadAd();
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	protected void hideInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
		} else {
			onAdViewFailed();
		}
	}

	public void onAdClicked() {
		recordClick();
	}

	/**
	 * Hide before reporting so a failed or default banner is not left on screen.
	 */
	public void onAdError() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
		}
		onAdViewFailed();
	}

	public void onAdLoaded() {
		onAdViewSuccess();
	}

	@Override
	protected void pauseInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.GONE);
			// The SDK is told about pause and resume only while a view exists.
			InneractiveAdManager.activityPaused();
		} else {
			onAdViewFailed();
		}
	}

	@Override
	protected void refreshInternal() {
		// Each refresh requests a new ad explicitly.
		if (mBannerView != null)
			mBannerView.loadAd();
		else
			onAdViewFailed();
	}

	@Override
	protected void resumeInternal() {
		if (mBannerView != null) {
			mBannerView.setVisibility(View.VISIBLE);
			InneractiveAdManager.activityResumed();
		} else
			onAdViewFailed();
	}

	@Override
	public void setName(String providerName) {
		mProviderName = providerName;
	}

	@Override
	protected void showInternal() {
		if (mBannerView != null)
			mBannerView.setVisibility(View.VISIBLE);
		else
			onAdViewFailed();
	}

}
