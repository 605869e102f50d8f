/*
 * Base class for the video ad providers. Subclasses set a name and provider id and implement
 * availability, play and lifecycle calls, while this class holds the listener, the AdManager
 * reference and a show counter with its limit. canShow lets a per-provider limit from the
 * AdManager's application info replace the default of three before comparing counts.
 */
package com.talrira.fsadsdk.advertising.video.providers;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;

public abstract class VideoAdProvider {
	
	public static final int VIDEO_AD_PLAY_VIA_MENU = 0;
	public static final int VIDEO_AD_PLAY_VIA_PROMOTION = 1;
	
	/**
	 * Each subclass constructor passes one of these values to setProviderID.
	 */
	public static final int VIDEO_AD_PROVIDER_ADCOLONY = 1;
	public static final int VIDEO_AD_PROVIDER_CHARTBOOST = 2;
	public static final int VIDEO_AD_PROVIDER_NATIVEX = 3;
	public static final int VIDEO_AD_PROVIDER_SUPERSONIC = 4;
	public static final int VIDEO_AD_PROVIDER_UNITY = 5;
	public static final int VIDEO_AD_PROVIDER_VUNGLE = 6;

	private String mProviderName;
	
	private int mProviderID;
	
	protected IVideoAdListener mVideoAdListener;
	protected AdManager mAdManager = null;
	protected int mShowCount = 0;
	protected int mMaximumShowCount = 3;
	
	public abstract boolean hasCampaigns();
	public abstract boolean playVideo();
	public abstract void pause();
	public abstract void resume(Activity activity);
	
	/**
	 * The limit is looked up by getName(), so a name changed by updateName reads its own entry,
	 * and a limit of zero or less keeps the previous maximum. For example, a count of 3 with a
	 * limit of 5 returns true; with no limit found, the default of 3 makes it false.
	 */
	public boolean canShow() {
		
		if (mAdManager != null) {
			IResultContainer rc=mAdManager.getContainer();
			if(rc!=null) {
				ApplicationInfo ai=rc.getApplicationInfo();
				if(ai!=null) {
					int maxShow=ai.getProviderShowLimit(getName());
					if (maxShow>0) {
						setMaximumShowCount(maxShow);
					} else {
						AdUtils.log("Show limit read failed");
					}
				}
			}
		}
		
		if (getShowCount() < getMaximumShowCount()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	protected void setProviderID(int id) {
		mProviderID = id;
	}
	
	public int getProviderID() {
		return mProviderID;
	}
	
	public void setName(String name) {
		mProviderName = name;
	}
	
	/**
	 * For example, updateName(1) turns "unityadsVid" into "unityadsVid2"; zero and negative
	 * numbers leave the name unchanged.
	 */
	public void updateName(int number) {
		if (number > 0) {
			setName(getName()+(number+1));
		}
	}
	
	public String getName() {
		return mProviderName;
	}
	
	public void setAdManager(AdManager adManager) {
		mAdManager=adManager;
	}
	
	public void setListener(IVideoAdListener listener) {
		mVideoAdListener = listener;
	}
	
	/**
	 * None of the providers shown here call this, so the counter moves only when a caller of the
	 * provider calls it.
	 */
	public void increaseShowCount() {
		mShowCount++;
	}
	
	public void resetShowCount() {
		mShowCount = 0;
	}
	
	public void setMaximumShowCount(int maximumShowCount) {
		mMaximumShowCount = maximumShowCount;
	}
	
	public int getShowCount() {
		return mShowCount;
	}
	
	public int getMaximumShowCount() {
		return mMaximumShowCount;
	}
}
