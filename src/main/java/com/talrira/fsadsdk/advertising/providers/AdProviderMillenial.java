package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Suppresses the API-level warning for executeOnExecutor, which is only called behind the SDK_INT
 * check in the constructor.
 */
@SuppressLint("NewApi")
public class AdProviderMillenial extends AdProvider implements RequestListener {

	private MMAdView millennialAdView = null;
	private String millennialId = null;
	private String millennialTestId = "28913";
	private String mProviderName = "millennial";
	private List<BannerSizes> bannerSizesMap = new ArrayList<BannerSizes>(
			Arrays.asList(BannerSizes.BANNER_728X90,
					BannerSizes.BANNER_480X60, BannerSizes.BANNER_320X50));

	/*
	 * Ad provider for millennial. Takes location id and auths itself with the
	 * SDK
	 */
	public AdProviderMillenial(String id) {
		millennialId = id;

		AdUtils.log("Refresh " + getName());
		// MMSDK.initialize runs in onPostExecute, so on the UI thread once the background task
		// finishes.
		AdProvider.BackgroundTask task = new AdProvider.BackgroundTask() {
			@Override
			protected void onPostExecute(Void result) {
				MMSDK.initialize(AdProviderMillenial.this.getActivity());
			}
		};

		// executeOnExecutor needs API 11. The thread pool lets the task run alongside other
		// AsyncTasks, and older releases fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			task.execute(new Void[0]);
	}

	@Override
	public void MMAdOverlayClosed(MMAd ad) {
	}

	@Override
	public void MMAdOverlayLaunched(MMAd ad) {
	}

	@Override
	public void MMAdRequestIsCaching(MMAd ad) {
	}

	@Override
	protected void closeInternal() {
		if (millennialAdView != null) {
			getAdTarget().removeView(millennialAdView);
			millennialAdView = null;
		} else {
			AdUtils.log("Can't close millenial, already closed");
		}
	}

	@Override
	public void createInternal(boolean testAds) {
		try {
			BannerSizes optimalSize = getOptimalSlotSize(getActivity(),
					bannerSizesMap);

			AdUtils.log("Optimal banner size for millenial is " + optimalSize);

			// Width and height here are in dp. They are converted to pixels only for the layout
			// params.
			int[] dimensions = getBannerSizeValues(optimalSize);
			int width = dimensions[0];
			int height = dimensions[1];

			AdUtils.log(getName() + " - onProviderCreate");
			// Ad impressions/requests are sent via the MMAdView
			// instance
			millennialAdView = new MMAdView(getActivity());

			// Test mode uses the fixed test placement instead of the configured id.
			millennialAdView
					.setApid(testAds ? millennialTestId : millennialId);
			millennialAdView.setListener(this);
			millennialAdView.setId(MMSDK.getDefaultAdId());

			millennialAdView.setWidth(width);
			millennialAdView.setHeight(height);

			// The cast truncates: 50 dp at density 1.5 gives 75 px, and at 1.33 gives 66 px.
			int pixelWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, width, getActivity()
							.getResources().getDisplayMetrics());
			int pixelHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, height, getActivity()
							.getResources().getDisplayMetrics());

			// The LayoutParams are what you would normally use to set
			// the size of your ad view.
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					pixelWidth, pixelHeight);

			adParams.addRule(getXAlignment());
			adParams.addRule(getYAlignment());
			millennialAdView.setLayoutParams(adParams);

			MMRequest request = new MMRequest();
			millennialAdView.setMMRequest(request);
			// Starts hidden until showInternal or resumeInternal makes it visible.
			millennialAdView.setVisibility(View.GONE);
			millennialAdView.setContentDescription(getName());

			getAdTarget().addView(millennialAdView, adParams);

			millennialAdView.getAd();
			millennialAdView.setBackgroundColor(Color.TRANSPARENT);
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
		// Unlike show and resume, a hide with no view is only logged, not reported as a failure.
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide millenial, view null");
		}
	}

	@Override
	public void onSingleTap(MMAd ad) {
		recordClick();
	}

	@Override
	public void pauseInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void refreshInternal() {
	}

	@Override
	public void requestCompleted(MMAd ad) {
		// A completion after closeInternal is not reported as success. pauseInternal does nothing
		// when the view is null.
		if (millennialAdView == null) {
			AdUtils.log("Can't complete millenial request, adview is null");
			pauseInternal();
		} else {
			AdUtils.log("millennial - Received ad");
			onAdViewSuccess();
		}
	}

	@Override
	public void requestFailed(MMAd ad, MMException e) {

		if (millennialAdView == null) {
			AdUtils.log("Failed millenial request, adview is null");
			onAdViewFailed();
		} else {
			AdUtils.log("millennial Ad failed to load with error code: "
					+ e.getCode());
			onAdViewFailed();
		}
	}

	@Override
	protected void resumeInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't resume millenial, view null");
			onAdViewFailed();
		}
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {
		if (millennialAdView != null) {
			millennialAdView.setVisibility(View.VISIBLE);

		} else {
			onAdViewFailed();
			AdUtils.log("Can't show millenial, view null");
		}
	}
}
