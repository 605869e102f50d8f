/*
 * Base class for banner ad providers. Each public lifecycle call (create, show, hide, pause,
 * resume, refresh, close) updates its own bookkeeping at once, then runs the matching abstract
 * *Internal hook from onPostExecute of an empty AsyncTask, so the hook runs on the UI thread. It
 * counts how often the provider was shown against a show limit taken from the AdManager and from
 * the application info in the AdManager's container. It also tracks whether the current load's
 * impression was recorded. Subclasses report load results through onAdViewSuccess and
 * onAdViewFailed, which forward to the AdManager, so setAdManager must be called before create or
 * any AdManager-backed method.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.statistics.AdStatisticRecorder;
import com.google.android.gms.ads.AdSize;

import java.util.List;

@SuppressLint("NewApi")
public abstract class AdProvider {

	/**
	 * Each constant's number equals its ordinal and indexes the row of bannerSizeMap holding its
	 * width and height, so a new or reordered constant needs a matching row in the same position;
	 * fromInteger indexes values() directly and throws ArrayIndexOutOfBoundsException outside
	 * 0..9.
	 */
	protected enum BannerSizes {
		BANNER_120X20(0), // 6:1
		BANNER_120X600(1), // 1:5
		BANNER_168X28(2), // 6:1
		BANNER_216X36(3), // 6:1
		BANNER_300X50(4), // 6:1
		BANNER_320X50(5), // 6.4:1
		BANNER_300X250(6), // 6:5
		BANNER_468X60(7), // 7.8:1
		BANNER_480X60(8), // 8:1
		BANNER_728X90(9); // 8:1

		private final int value;

		private BannerSizes(int value) {
			this.value = value;
		}

		public static BannerSizes fromInteger(int x) {
			return values()[x];
		}

		public int getValue() {
			return value;
		}

		/**
		 * Only three sizes have their own AdSize; every other value, including 320x50 and 120x600,
		 * falls back to AdSize.BANNER.
		 */
		public static AdSize toAdSize(BannerSizes size) {
			switch (size) {
			case BANNER_300X250:
				return AdSize.MEDIUM_RECTANGLE;
			case BANNER_468X60:
				return AdSize.FULL_BANNER;
			case BANNER_728X90:
				return AdSize.LEADERBOARD;
			default:
				return AdSize.BANNER;
			}
		}
	}

	/**
	 * fromInteger depends on the codes 0..3 matching the ordinals; any other code throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected enum AdRequestErrors {
		ERROR_CODE_INTERNAL_ERROR(0), // Something happened internally; for
										// instance, an invalid response was
										// received from the ad server.
		ERROR_CODE_INVALID_REQUEST(1), // The ad request was invalid; for
										// instance, the ad unit ID was
										// incorrect.
		ERROR_CODE_NETWORK_ERROR(2), // The ad request was unsuccessful due to
										// network connectivity.
		ERROR_CODE_NO_FILL(3); // The ad request was successful, but no ad was
								// returned due to lack of ad inventory.

		private final int value;

		private AdRequestErrors(int value) {
			this.value = value;
		}

		public static AdRequestErrors fromInteger(int x) {
			return values()[x];
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Identifiers stored through setProviderID; NOT_SET is the initial value of mProviderID.
	 */
	public static final int BANNER_PROVIDER_NOT_SET = -1;
	public static final int BANNER_PROVIDER_ADMOB = 0;
	public static final int BANNER_PROVIDER_AMAZON = 1;
	public static final int BANNER_PROVIDER_FACEBOOK = 2;
	public static final int BANNER_PROVIDER_TALRIRA = 3;
	public static final int BANNER_PROVIDER_INMOBI = 4;
	public static final int BANNER_PROVIDER_MADVERTISE = 5;
	public static final int BANNER_PROVIDER_MILLENNIAL = 6;
	public static final int BANNER_PROVIDER_MOBFOX = 7;
	public static final int BANNER_PROVIDER_MOPUB = 8;
	public static final int BANNER_PROVIDER_SAMSUNG = 9;
	public static final int BANNER_PROVIDER_SMAATO = 10;
	public static final int BANNER_PROVIDER_INNERACTIVE = 11;

	/**
	 * Rows are {ordinal, width, height} and are looked up by row index, not by searching column 0.
	 */
	private static final int[][] bannerSizeMap = {
			{ BannerSizes.BANNER_120X20.getValue(), 120, 20 },
			{ BannerSizes.BANNER_120X600.getValue(), 120, 600 },
			{ BannerSizes.BANNER_168X28.getValue(), 168, 28 },
			{ BannerSizes.BANNER_216X36.getValue(), 216, 36 },
			{ BannerSizes.BANNER_300X50.getValue(), 300, 50 },
			{ BannerSizes.BANNER_320X50.getValue(), 320, 50 },
			{ BannerSizes.BANNER_300X250.getValue(), 300, 250 },
			{ BannerSizes.BANNER_468X60.getValue(), 468, 60 },
			{ BannerSizes.BANNER_480X60.getValue(), 480, 60 },
			{ BannerSizes.BANNER_728X90.getValue(), 728, 90 } };
	private AdManager mAdManager = null;

	private static final int DEFAULT_BANNER_WIDTH = 320;
	private static final int DEFAULT_BANNER_HEIGHT = 50;
	protected boolean isHidden = false;

	/**
	 * Zero means never used or reset, in which case getTimeSinceLastUsed returns the whole current
	 * epoch time in milliseconds.
	 */
	private long mLastTimeUsed = 0;

	protected boolean mTimerActive = false;

	/**
	 * Reset to 0 in each create's UI step and raised only by incrementTimesShown; canRefresh
	 * compares it with < and resume with <=.
	 */
	private int mTimesShown = 0;
	/**
	 * This default, or the AdManager's positive withProviderLimit, applies until the application info
	 * supplies a positive limit for this provider.
	 */
	protected int mShowLimit = 3;

	private boolean adVisible = false;
	private boolean testMode = false;

	/**
	 * Alias of this, passed to the AdManager from callbacks and tasks.
	 */
	protected AdProvider instance = null;
	protected RelativeLayout.LayoutParams adParams = null;
	private boolean mForceStayOnCurrentProvider = false;
	private int mProviderID = BANNER_PROVIDER_NOT_SET;
	/**
	 * Set by recordImpression and cleared only when onAdViewSuccess defers a show; show and resume
	 * record the pending impression.
	 */
	private boolean mImpressionRecorded = false;

	public AdProvider() {
		instance = this;
	}

	public abstract String getName();

	public abstract void setName(String name);

	protected abstract void closeInternal();

	protected abstract void createInternal(boolean testMode);

	protected abstract void hideInternal();

	protected abstract void pauseInternal();

	protected abstract void refreshInternal();

	protected abstract void resumeInternal();

	protected abstract void showInternal();

	protected boolean portraitOnly = false;

	/**
	 * Example: BANNER_300X250 has value 6, so row 6 gives {300, 250}.
	 */
	protected static int[] getBannerSizeValues(BannerSizes size) {
		int val = size.getValue();
		int width = bannerSizeMap[val][1];
		int height = bannerSizeMap[val][2];

		AdUtils.log("Getting sizevalues " + size + " val: " + size.getValue());
		int[] retVal = { width, height };
		AdUtils.log(width + "X" + height);
		return retVal;
	}

	/**
	 * Returns the first entry in sizesMap whose size in dp times density fits, so callers list
	 * sizes largest first; the height bound is screen height divided by 5.625. Example: 1080x1920
	 * pixels at density 3 gives bounds 1080 and 341.3; 728x90 needs 2184 wide and 468x60 needs
	 * 1404, both too wide, while 320x50 needs 960x150 and is returned. An empty list or no fit
	 * returns BANNER_320X50.
	 */
	@SuppressLint("NewApi")
	protected static BannerSizes getOptimalSlotSize(Activity a,
			List<BannerSizes> sizesMap) {
		double density = a.getResources().getDisplayMetrics().density;
		double screenWidth = a.getResources().getDisplayMetrics().widthPixels;
		double screenHeight = a.getResources().getDisplayMetrics().heightPixels / 5.625;

		// From API 17, real display metrics replace the first reading, and they include areas such
		// as system bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			a.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

			density = realMetrics.density;
			screenWidth = realMetrics.widthPixels;
			screenHeight = realMetrics.heightPixels / 5.625;

			AdUtils.log("Used getRealMetrics to find optimal size");
		}

		// The swap only happens when heightPixels exceeds 5.625 times widthPixels, and it makes
		// the larger bound the width.
		if (screenWidth < screenHeight) {
			AdUtils.log("width > height, assuming invalid portrait state, switching.");
			double temp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = temp;
		}

		AdUtils.log("Density: " + density + " " + screenWidth + "X"
				+ screenHeight);

		for (BannerSizes size : sizesMap) {
			int val = size.getValue();
			int width = bannerSizeMap[val][1];
			int height = bannerSizeMap[val][2];

			AdUtils.log("Testing " + size);

			if (width * density > screenWidth || height * density > screenHeight) {
				continue;
			} else {
				AdUtils.log("Optimal slot size found: " + size);
				return size;
			}
		}
		AdUtils.log("Default banner returned "
				+ BannerSizes.BANNER_320X50);
		return BannerSizes.BANNER_320X50; // should always return a valid size!
	}

	/**
	 * Only called with positive limits.
	 */
	private void setShowLimit(int limit) {
		AdUtils.log("Show limit changed to " + limit + " for " + getName());
		mShowLimit = limit;
	}

	public boolean IsCreateDone() {

		return createDone;

	}

	protected boolean createDone = false;

	/*
	 * Force provider to stay on current provider, no matter how often this
	 * provider has been shown
	 */
	public void _debugForceStayOnCurrentProvider(boolean force) {
		mForceStayOnCurrentProvider = force;
	}

	/**
	 * Example: with limit 3, this is true after 0, 1 or 2 shows and false from 3 on, unless
	 * forcing is on.
	 */
	public boolean canRefresh() {
		if (mTimesShown < mShowLimit || mForceStayOnCurrentProvider) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * adVisible is cleared immediately, while the view is only removed later on the UI thread.
	 */
	public final void close() {
		adVisible = false;
		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {
				closeInternal();
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	/**
	 * Precedence: a positive AdManager limit replaces the default, and a positive per-provider
	 * limit from the application info replaces that. Example: manager 5 and app info 2 give 2;
	 * manager 5 and app info 0 give 5.
	 */
	public void create(boolean testMode) {
		this.testMode = testMode;
		if (mAdManager.getProviderShowLimit() > 0)
			mShowLimit = mAdManager.getProviderShowLimit();
		IResultContainer container = mAdManager.getContainer();
		if (container != null) {
			ApplicationInfo appInfo = container.getApplicationInfo();
			if (appInfo != null) {
				int showLimit = appInfo.getProviderShowLimit(getName());
				if (showLimit > 0) {
					setShowLimit(showLimit);
				} else {
					AdUtils.log("Show limit read failed");
				}
			}
		}

		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {

				// The layout params are built once and kept across re-creates: wrap content,
				// placed by the AdManager's X and Y alignment.
				if (adParams == null) {
					adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					adParams.addRule(getXAlignment());
					adParams.addRule(getYAlignment());
					AdUtils.log("adParams initialized");
				}

				// The count restarts only when the UI step runs, after the new limit was already
				// read.
				mTimesShown = 0;

				createInternal(testMode);

				AdUtils.log(name + " - After Ad Load");

			}
		};
		// Must happen before execute, because onPostExecute passes this field to createInternal.
		task.testMode = testMode;
		task.name = this.getName();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	protected Activity getActivity() {
		return mAdManager.getActivity();
	}

	protected AdManager getAdManager() {
		return mAdManager;
	}

	protected RelativeLayout getAdTarget() {
		return mAdManager.getAdTarget();
	}

	public int getProviderID() {
		return mProviderID;
	}

	public long getTimeSinceLastUsed() {
		return System.currentTimeMillis() - mLastTimeUsed;
	}

	protected int getXAlignment() {
		return mAdManager.getXAlignment();
	}

	protected int getYAlignment() {
		return mAdManager.getYAlignment();
	}

	public final void hide() {
		adVisible = false;
		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {
				AdUtils.log("HIDE INTERNAL");
				hideInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	public void incrementTimesShown() {
		mTimesShown++;
		AdUtils.log("Times shown: " + mTimesShown + " / " + mShowLimit);
	}

	public boolean isAdVisible() {
		return adVisible;
	}

	public void markUsage() {
		mLastTimeUsed = System.currentTimeMillis();
	}

	protected void onAdViewFailed() {
		mAdManager.onAdViewFailed(instance);

	}

	/**
	 * Outside the SHOW_ADS state the loaded ad is paused and its impression left pending, so show
	 * or resume records it later; otherwise the ad is shown and the impression, page view and
	 * success are reported at once.
	 */
	protected void onAdViewSuccess() {

		if (AdManager.getAdManagerState() != AdManager.AdManagerState.SHOW_ADS) {
			AdUtils.log("Ad loaded while not in show ads state. Cancelling show");
			pause();
			mImpressionRecorded = false;
			Log.e("", "did not record impression, recording in show/resume");
		} else {
			showInternal();
			recordImpression();
			mAdManager.trackPageView("adreceived/" + instance.getName());
			mAdManager.onAdViewSuccess(instance);

		}
	}

	public final void pause() {

		AdUtils.log("Called AdPause on " + getName());

		adVisible = false;

		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {
				pauseInternal();
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}

	}

	public void recordClick() {
		AdStatisticRecorder.instance().recordClick(getName());
	}

	public void recordImpression() {
		AdStatisticRecorder.instance().recordImpression(getName());
		mImpressionRecorded = true;
	}

	/**
	 * Re-reads only the application info limit, not the AdManager's, and does not reset
	 * mTimesShown.
	 */
	public final void refresh() {
		AdUtils.log("Refresh " + getName());
		IResultContainer container = mAdManager.getContainer();
		if (container != null) {
			ApplicationInfo appInfo = container.getApplicationInfo();
			if (appInfo != null) {
				int showLimit = appInfo.getProviderShowLimit(getName());
				if (showLimit > 0) {
					setShowLimit(showLimit);
				} else {
					AdUtils.log("Show limit read failed");
				}
			}
		}
		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {
				refreshInternal();
			}
		};
		task.testMode = testMode;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	public void resetUsage() {
		mLastTimeUsed = 0;
	}

	/**
	 * Returns true when resumeInternal was queued. Because of <=, a limit of 3 still lets a resume
	 * through at 3 shows, one more than canRefresh allows; beyond that, the AdManager is told of a
	 * failure and false is returned.
	 */
	@SuppressLint("NewApi")
	public final boolean resume() {

		AdUtils.log("Called AdResume on " + getName());

		boolean retVal = false;
		// Records an impression that onAdViewSuccess deferred, when the show limit lets the resume
		// go ahead.
		if (!mImpressionRecorded && mTimesShown <= mShowLimit) {
			mImpressionRecorded = true;
			Log.e("", "recording impression, wasnt recorded earlier");
			recordImpression();
		}
		if (mTimesShown <= mShowLimit) {
			BackgroundTask task = new BackgroundTask() {

				@Override
				protected void onPostExecute(Void result) {
					resumeInternal();
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				task.execute(new Void[0]);
			}

			retVal = true;
		} else {
			AdUtils.log("Can't resume, showlimit reached");
			mAdManager.onAdViewFailed(instance);
		}
		return retVal;
	}

	public void setAdManager(AdManager adManager) {
		this.mAdManager = adManager;
	}

	public void setProviderID(int providerID) {
		this.mProviderID = providerID;
	}

	/**
	 * adVisible becomes true before the view is actually shown on the UI thread.
	 */
	public final void show() {
		adVisible = true;
		Log.e("", "at show");
		if (!mImpressionRecorded) {
			Log.e("", "impression not recorded earlier, record now");
			recordImpression();
		}

		BackgroundTask task = new BackgroundTask() {

			@Override
			protected void onPostExecute(Void result) {
				showInternal();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			task.execute(new Void[0]);
		}
	}

	protected void trackPageView(String page) {
		mAdManager.trackPageView(page);
	}

	/**
	 * Index 0 leaves the name as is; index 1 turns "admob" into "admob2". Each call appends to the
	 * current name, so repeated calls accumulate digits.
	 */
	public void updateName(int index) {
		if (index > 0) {
			setName(getName() + (index + 1));
		}

	}

	/**
	 * doInBackground does nothing; the task only moves onPostExecute onto the UI thread. From
	 * Honeycomb on, the thread pool executor keeps these tasks from queuing behind serial
	 * AsyncTasks.
	 */
	protected class BackgroundTask extends AsyncTask<Void, Void, Void> {
		public boolean testMode;
		public String name;

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
