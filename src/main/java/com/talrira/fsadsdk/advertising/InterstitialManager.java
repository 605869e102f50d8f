package com.talrira.fsadsdk.advertising;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.Comparators.InterstitialProviderComparator;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialProvider;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rotates through the interstitial providers in priority order, as VideoAdProviderGroup does for
 * video: a provider is created on its first load, kept until it can no longer show, and a failed
 * one hands over to the next. AdManager hears of it all through its InterstitialEventListener.
 */
public class InterstitialManager {
	private AdManager mAdManager;
	private Activity mActivity;
	private InterstitialEventListener mListener;
	private List<InterstitialProvider> mAllProviders = new ArrayList<InterstitialProvider>();
	private List<InterstitialProvider> mProviders = new ArrayList<InterstitialProvider>();
	private List<InterstitialProvider> mCreatedProviders = new ArrayList<InterstitialProvider>();
	private String mPriorities = null;
	private int mCurrentIndex = 0;
	private boolean mReady = false;
	private int mFailuresInRow = 0;

	public InterstitialManager(AdManager adManager, Activity activity, InterstitialEventListener listener) {
		mAdManager = adManager;
		mActivity = activity;
		mListener = listener;
	}

	private void nextProvider() {
		mCurrentIndex = (mCurrentIndex + 1) % mProviders.size();
	}

	public void addInterstitialProvider(InterstitialProvider provider) {
		int sameId = 0;
		for (InterstitialProvider p : mAllProviders) {
			if (p.getProviderID() == provider.getProviderID())
				sameId++;
		}
		provider.setManager(this);
		provider.updateName(sameId);
		mAllProviders.add(provider);
		mProviders.add(provider);
	}

	public Activity getActivity() {
		return mActivity;
	}

	public InterstitialProvider getCurrentProvider() {
		return mProviders.isEmpty() ? null : mProviders.get(mCurrentIndex);
	}

	public int getCurrentInterstitialIndex() {
		return mCurrentIndex;
	}

	public int getInterstitialProviderCount() {
		return mProviders.size();
	}

	public List<InterstitialProvider> getProviders() {
		return mProviders;
	}

	public boolean isEnabled() {
		return !mAllProviders.isEmpty();
	}

	/**
	 * Loads from the current provider, first passing over those that have reached their show limit.
	 */
	public void loadInterstitial() {
		if (mProviders.isEmpty())
			return;
		for (int i = 0; i < mProviders.size() && !getCurrentProvider().canShow(); i++)
			nextProvider();
		InterstitialProvider provider = getCurrentProvider();
		if (!mCreatedProviders.contains(provider)) {
			provider.create(mAdManager);
			mCreatedProviders.add(provider);
		}
		AdUtils.log("Loading interstitial from " + provider.getName());
		provider.loadInterstitial();
	}

	public void onInterstitialLoaded() {
		mReady = true;
		mFailuresInRow = 0;
		mListener.onLoad();
		mListener.receivedAd();
	}

	/**
	 * The shown interstitial is over: the next one is loaded.
	 */
	public void onInterstitialViewSuccess() {
		mReady = false;
		mListener.onDismiss();
		if (!getCurrentProvider().canShow())
			nextProvider();
		loadInterstitial();
	}

	/**
	 * The next provider is tried, until every one has failed in a row.
	 */
	public void onInterstitialViewFailed() {
		mReady = false;
		mListener.failedToReceiveAd();
		if (++mFailuresInRow >= mProviders.size()) {
			mFailuresInRow = 0;
			mListener.allProvidersFailed();
			return;
		}
		nextProvider();
		loadInterstitial();
	}

	public void onPause() {
		for (InterstitialProvider provider : mCreatedProviders)
			provider.onPause();
	}

	public void onResume(Activity activity) {
		mActivity = activity;
		for (InterstitialProvider provider : mCreatedProviders)
			provider.onResume(activity);
	}

	/**
	 * A null list (none from the server) keeps the last one set.
	 */
	public void setPriorities(String priorities) {
		if (priorities != null)
			mPriorities = priorities;
	}

	public void reorderInterstitials(String priorities) {
		if (priorities == null)
			priorities = mPriorities;
		if (priorities != null)
			mProviders = new InterstitialProviderComparator(priorities).sort(mAllProviders);
		mCurrentIndex = 0;
	}

	public void restartProviders() {
		mCurrentIndex = 0;
	}

	/**
	 * Without a loaded interstitial AdManager is told at once that none came, and one is loaded.
	 */
	public void showInterstitial() {
		if (!mReady) {
			mListener.failedToReceiveAd();
			loadInterstitial();
			return;
		}
		InterstitialProvider provider = getCurrentProvider();
		provider.show();
		provider.increaseShowCount();
		mListener.onShow();
	}
}
