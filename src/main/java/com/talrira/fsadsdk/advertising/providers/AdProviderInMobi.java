package com.talrira.fsadsdk.advertising.providers;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * InMobi banner provider. It listens to its own banner, so load callbacks check mBanner to tell a
 * live banner from one already closed.
 */
public class AdProviderInMobi extends AdProvider implements InMobiBanner.BannerAdListener {

	private InMobiBanner mBanner = null;
	private String mProviderName = "in_mobi";
	private String mInMobiId;
	// List of allowed sizes, in order of preference
	private List<BannerSizes> bannerSizesMap = new ArrayList<BannerSizes>(
			Arrays.asList(BannerSizes.BANNER_728X90,
					BannerSizes.BANNER_468X60, BannerSizes.BANNER_320X50));

	/**
	 * 
	 * @param act
	 *            Parent activity context
	 * @param id
	 *            In Mobi account id
	 * @param appId
	 *            In Mobi in app id
	 */
	public AdProviderInMobi(Activity act, String id, String appId) {
		// appId must be a decimal number: createInternal parses it with Long.valueOf, and a null
		// or non-numeric value ends in onAdViewFailed.
		mInMobiId = appId;
		InMobiSdk.init(act, id);
	}

	/**
	 * 
	 * @param act
	 *            Parent activity context
	 * @param id
	 *            In Mobi account id
	 * @param appId
	 *            In Mobi in app id
	 */
	public AdProviderInMobi(Activity act, String id, String appId, boolean portraitOnly) {
		mInMobiId = appId;
		this.portraitOnly = portraitOnly;
		InMobiSdk.init(act, id);
	}

	@Override
	protected void closeInternal() {
		if (mBanner != null) {
			mBanner.setVisibility(View.GONE);
			getAdTarget().removeView(mBanner);
			mBanner.setListener(null);
			mBanner = null;
		}
	}

	@Override
	public void createInternal(boolean testMode) {
		// Reset first so createDone is true only when every step below, up to load(), has
		// succeeded.
		createDone = false;
		try {
			AdUtils.log(getName() + " - onProviderCreate");

			BannerSizes optimalSize = getOptimalSlotSize(getActivity(),
					bannerSizesMap);

			// Fallback size when the switch matches no case. 120x600 and 300x250 are handled but
			// never offered by bannerSizesMap.
			int width = 320;
			int height = 50;

			switch (optimalSize) {
			case BANNER_120X600:
				width = 120;
				height = 600;
				break;
			case BANNER_300X250:
				width = 300;
				height = 250;
				break;
			case BANNER_320X50:
				width = 320;
				height = 50;
				break;
			case BANNER_468X60:
				width = 468;
				height = 60;
				break;
			case BANNER_728X90:
				width = 728;
				height = 90;
				break;
			default:
				break;
			}

			// Converts dp to pixels, rounded: 468 dp at density 1.5 gives 702 px, and 50 dp at
			// 2.75 gives 138 px.
			int pixelWidth = Math.round(width
					* getActivity().getApplicationContext().getResources()
							.getDisplayMetrics().density);
			int pixelHeight = Math.round(height
					* getActivity().getApplicationContext().getResources()
							.getDisplayMetrics().density);

			AdUtils.log("InMobi: width " + width + " vs " + pixelWidth);
			AdUtils.log("InMobi: height " + height + " vs " + pixelHeight);

			AdUtils.log("inmobi ID: " + Long.valueOf(mInMobiId));

			mBanner = new InMobiBanner(getActivity(),
					Long.valueOf(mInMobiId).longValue());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					pixelWidth, pixelHeight);
			params.addRule(getXAlignment());
			params.addRule(getYAlignment());
			mBanner.setListener(this);

			AdUtils.log(getName() + " - Called load ad");

			getAdTarget().addView(mBanner, params);
			mBanner.setRefreshInterval(60);
			mBanner.setEnableAutoRefresh(true);
			mBanner.setContentDescription(getName());
			mBanner.load();
			AdUtils.log("Called Load done");
			createDone = true;
		} catch (Exception e) {
			// Dropping the reference makes later show, hide and pause report failure instead of
			// using a half-built banner.
			mBanner = null;
			AdUtils.log(getName() + " " + e.getMessage());
			onAdViewFailed();
		} catch (OutOfMemoryError e) {
			mBanner = null;
			AdUtils.log(getName() + " Out of memory");
			onAdViewFailed();
		}

	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		AdUtils.log("InMobi HIDE");
		if (mBanner != null) {
			mBanner.setVisibility(View.GONE);
			// Disable autoRefresh
			mBanner.setRefreshInterval(-1);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't hide inmobi, view null");
		}
	}

	/**
	 * Nothing to do here: the banner refreshes itself every 60 seconds while shown.
	 */
	@Override
	protected void refreshInternal() {
	}

	@Override
	protected void resumeInternal() {
		AdUtils.log("InMobi RESUME");
		if (mBanner != null) {
			mBanner.setVisibility(View.VISIBLE);
			// Enable autoRefresh
			mBanner.setRefreshInterval(60);

		} else {
			AdUtils.log("InMobi banner is null can't resume");
			onAdViewFailed();
		}
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {
		AdUtils.log("InMobi SHOW");
		if (mBanner != null) {
			mBanner.setVisibility(View.VISIBLE);
			// Enable autoRefresh
			mBanner.setRefreshInterval(60);
		} else {
			AdUtils.log("Can't show inmobi, view null");
			onAdViewFailed();
		}
	}

	@Override
	public void onAdDismissed(InMobiBanner banner) {
		AdUtils.log("inmobi Ad dismissed");

	}

	@Override
	public void onAdDisplayed(InMobiBanner banner) {
		AdUtils.log("inmobi Ad displayed");

	}

	@Override
	public void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
		recordClick();

	}

	@Override
	public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
		AdUtils.log("Banner ad failed to load with error: "
				+ status.getMessage());

		// Close first so the listener is detached and the failed banner cannot report again before
		// the failure is passed on.
		close();
		onAdViewFailed();

	}

	@Override
	public void onAdLoadSucceeded(InMobiBanner banner) {
		// A load that finishes after closeInternal finds mBanner null and counts as a failure.
		if (mBanner == null) {
			AdUtils.log("Can't load inmobi ad, view is null");
			onAdViewFailed();
		} else {
			AdUtils.log("INMOBI loaded successfully");
			onAdViewSuccess();
		}
	}

	@Override
	public void onAdRewardActionCompleted(InMobiBanner banner,
			Map<Object, Object> rewards) {
		AdUtils.log("inmobi Ad action reward");

	}

	@Override
	public void onUserLeftApplication(InMobiBanner banner) {
		AdUtils.log("inmobi Ad left app");

	}

	@Override
	public void pauseInternal() {
		AdUtils.log("InMobi PAUSE");
		if (mBanner != null) {
			mBanner.setVisibility(View.GONE);
			// Disable autoRefresh
			mBanner.setRefreshInterval(-1);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't pause inmobi, view null");
		}
	}

}
