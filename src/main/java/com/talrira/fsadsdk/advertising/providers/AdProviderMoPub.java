package com.talrira.fsadsdk.advertising.providers;

import android.graphics.Color;
import android.view.View;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * MoPub banner provider. It is its own banner listener, and callbacks check mMoPubView so results
 * arriving after close are ignored.
 */
public class AdProviderMoPub extends AdProvider implements MoPubView.BannerAdListener {

	private MoPubView mMoPubView = null;
	private String mProviderName = "mopub";
	private String moPubPublisherId;
	private String tabletId;

	/**
	 * phoneId is the default ad unit. tabletId replaces it when the device type is "tablet".
	 */
	public AdProviderMoPub(String phoneId, String tabletId) {
		moPubPublisherId = phoneId;
		this.tabletId = tabletId;
	}

	@Override
	protected void closeInternal() {
		if (mMoPubView != null) {
			// Auto-refresh stops before destroy, and the field is cleared so late callbacks see
			// null.
			mMoPubView.setAutorefreshEnabled(false);
			mMoPubView.setVisibility(View.GONE);
			getAdTarget().removeView(mMoPubView);
			mMoPubView.destroy();
			mMoPubView = null;
		} else {
			AdUtils.log("Can't close mopub, already closed");
		}
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			AdUtils.log(getName() + " - onProviderCreate");

			mMoPubView = new MoPubView(getActivity());

			// The field is overwritten, so later creates keep the tablet id even without this
			// check.
			if ("tablet".equals(DeviceCapabilities.getDeviceType(getActivity())))
				moPubPublisherId = tabletId;

			mMoPubView.setBackgroundColor(Color.TRANSPARENT);
			mMoPubView.setAdUnitId(moPubPublisherId);

			mMoPubView.loadAd();
			// Stays hidden until showInternal or resumeInternal.
			mMoPubView.setVisibility(View.GONE);
			mMoPubView.setBannerAdListener(this);
			mMoPubView.setAutorefreshEnabled(true);
			mMoPubView.setContentDescription(getName());
			getAdTarget().addView(mMoPubView, this.adParams);

			AdUtils.log(getName() + " - Called load ad");

		} catch (Exception e) {
			AdUtils.log(String.valueOf(getClass())
					+ " - Error creating object.");
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Hide MoPub");
			// Disable autoRefresh
			mMoPubView.setAutorefreshEnabled(false);
			// Hide View
			mMoPubView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide mopub, view null");
		}
	}

	@Override
	protected void refreshInternal() {
	}

	@Override
	protected void resumeInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Resuming MoPub");

			// Enable autoRefresh
			mMoPubView.setAutorefreshEnabled(true);
			// Show view
			mMoPubView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't resume mopub, view null");
			onAdViewFailed();
		}
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {
		// Showing restarts auto-refresh. Hide and pause stop it again.
		if (mMoPubView != null) {
			AdUtils.log("Show MoPub");

			// Enable autoRefresh
			mMoPubView.setAutorefreshEnabled(true);
			// Show view
			mMoPubView.setVisibility(View.VISIBLE);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't show mopub, view null");
		}
	}

	@Override
	public void onBannerClicked(MoPubView view) {
		recordClick();
	}

	@Override
	public void onBannerCollapsed(MoPubView view) {

	}

	@Override
	public void onBannerExpanded(MoPubView view) {

	}

	@Override
	public void onBannerFailed(MoPubView view, MoPubErrorCode errorCode) {
		// A failure after close is only logged, not reported.
		if (mMoPubView == null) {
			AdUtils.log("Can't onAdFailedToLoad mopub, view is null");
		} else {
			AdUtils.log("mopub Ad failed to load with error code: " + errorCode);
			onAdViewFailed();
		}
	}

	@Override
	public void onBannerLoaded(MoPubView view) {
		if (mMoPubView == null) {
			AdUtils.log("Can't load mopub ad, view is null");
			// A load after close is not reported as success.
			hide();
		} else {
			onAdViewSuccess();
		}
	}

	@Override
	public void pauseInternal() {
		if (mMoPubView != null) {
			AdUtils.log("Pausing MoPub");
			// Disable autoRefresh
			mMoPubView.setAutorefreshEnabled(false);
			// Hide View
			mMoPubView.setVisibility(View.GONE);
		} else {
			onAdViewFailed();
			AdUtils.log("Can't pause mopub, view null");
		}
	}

}
