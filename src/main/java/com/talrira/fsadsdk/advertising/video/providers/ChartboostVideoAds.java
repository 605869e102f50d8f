/*
 * Drives Chartboost rewarded video in the "Default" location. The constructor starts the SDK,
 * installs the shared delegate from CommonChartboostDelegate and starts caching after a timer.
 * Outcomes reach mVideoAdListener through that shared delegate, so hasCampaigns and playVideo
 * register this provider's listener there before they touch the SDK. pause, resume, start, stop
 * and destroy pass the matching activity lifecycle events to Chartboost.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;
import android.os.CountDownTimer;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.talrira.fsadsdk.advertising.providers.CommonChartboostDelegate;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class ChartboostVideoAds extends VideoAdProvider {

	private Activity mActivity;
	private ChartboostDelegate mDelegate;
	
	private static final String TAG = "chartboostVid";
	
	public ChartboostVideoAds(Activity activity, String cbAppID, String cbSignature) {
		
		setName(TAG);
		setProviderID(VIDEO_AD_PROVIDER_CHARTBOOST);

		mActivity = activity;

		Chartboost.startWithAppId(activity, cbAppID, cbSignature);
		Chartboost.onCreate(mActivity);
		
		mDelegate = CommonChartboostDelegate.getChartboostDelegate();
		
		Chartboost.setDelegate(mDelegate);
		start();
		
		// Start caching a rewarded video after a short delay
		CountDownTimer timer = new CountDownTimer(3000, 3000) {
			
			@Override
			public void onTick(long arg0) {
				
			}
			
			@Override
			public void onFinish() {
				AdUtils.log("caching now");
				CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
				Chartboost.cacheRewardedVideo( "Default" );	
			}
		};
		
		timer.start();
		
	}
	
	public void destroy() {
		Chartboost.onDestroy(mActivity);
	}

	public boolean hasCampaigns() {
		
		CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
		
		if (Chartboost.hasRewardedVideo( "Default" )) {
			return true;
		} else {
			// On a miss, this starts caching and returns false at once without waiting, so a later
			// check can succeed.
			Chartboost.cacheRewardedVideo( "Default");
			return false;
		}
		
	}

	int test = 0;
	
	public void pause() {
		Chartboost.onPause(mActivity);
	}

	public boolean playVideo() {
		
		CommonChartboostDelegate.setVideoAdListener(mVideoAdListener);
		
		if (!hasCampaigns()) {
			Chartboost.cacheRewardedVideo("Default");
			return false;
		}

		
		Chartboost.showRewardedVideo("Default");
		
		return true;
		
	}

	public void resume(Activity activity) {
		// The new activity is stored so that later pause, stop and destroy calls use it.
		Chartboost.onResume(activity);
		mActivity = activity;
	}
	
	public void start()
    {
        Chartboost.onStart(mActivity);
    }

    public void stop()
    {
        Chartboost.onStop(mActivity);
    }
}
