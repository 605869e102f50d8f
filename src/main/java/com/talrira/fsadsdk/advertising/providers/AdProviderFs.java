/*
 * Rotates the SDK's own image campaigns in one ImageView. createInternal builds the view, starts a
 * TalriraAdLoader with the AdManager, and restores per-campaign show counts from shared
 * preferences. start stores a campaign list and calls showAd, which walks the list from
 * campaignIndex and skips campaigns barred by show limit, startup count or the LinkListener. For
 * the first campaign it accepts, showAd downloads the image, installs a click handler, starts a
 * countdown that moves to the next campaign, and saves the updated count. Pausing cancels the
 * countdown, and resuming restarts it with the time that was left.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.LinkListener;
import com.talrira.fsadsdk.advertising.providers.Talrira.Campaign;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdProviderFs extends AdProvider {
	/**
	 * Name of the preferences file that holds the per-campaign show counts under the key "ignore".
	 */
	static final String APPRELEASE_DATAFILE = "ignored_ads";
	String mIgnoreList = "";
	ImageView mImageView = null;
	String clickLink = "";
	Drawable mRetrievedImage = null;
	/**
	 * Maps campaign identifier to times shown; saved by writeIgnoredAds and reloaded by
	 * buildIgnoreList.
	 */
	HashMap<String, Integer> shownCampaigns = new HashMap<String, Integer>();
	List<Campaign> campaigns = new ArrayList<Campaign>();
	int campaignIndex = 0;
	int showCount = 0;
	/**
	 * Display time, 60 s by default; a campaign's own display time overwrites it and carries over
	 * to later campaigns that have none.
	 */
	long refreshTimeInMs =  60000;
	/**
	 * Milliseconds left on the current countdown, updated each tick and used by resumeInternal.
	 */
	long timeLeft = 0;
	TalriraAdLoader mLoader = null;
	CountDownTimer ctimer = null;
	LinkListener mLinkListener = null;

	private String mProviderName = "talrira";

	public AdProviderFs(LinkListener linkListener) {
		mLinkListener = linkListener;
	}

	private boolean canShowCampaign(Campaign c) {
		boolean shouldShowCampaign = true;
		try {
			// A campaign is barred when its recorded count has reached a set maximum
			// (Integer.MIN_VALUE means no limit), or when the app's startup count is below its
			// start count. For example, with a maximum of 3 and 3 shows it is barred; with a start
			// count of 5 and 4 startups it is also barred.
			if (!(shownCampaigns.containsKey(c.getIdentifier()) && c.getMaxShowTimes() != Integer.MIN_VALUE
					&& shownCampaigns.get(c.getIdentifier()) >= c.getMaxShowTimes())
				&& (getAdManager().getStartUpCount() >= c.getStartCount())) {
				shouldShowCampaign = true;
			} else
				shouldShowCampaign = false;
		} catch (Exception e) {
			AdUtils.log("Exception in canShowCampaign: " + e.getClass() + " " + e.getMessage() + " " + e.getCause());
			// Any exception during the check lets the campaign through.
			shouldShowCampaign = true;
		}
		return shouldShowCampaign;
	}

	private float[] getOptimalSlotSize() {
		float[] defaultSlot = {320.0f, 50.0f};

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			double scale = metrics.density;
			double screenWidth = metrics.widthPixels;
			double screenHeight = metrics.heightPixels;
			final float[][] sizes = {
				{ 0,728,90 },
				{ 1,468,60 },
				{ 2,320,50 }
			};
			// Tries sizes from largest to smallest and takes the first that fits the screen in
			// pixels. For example, at density 2 and 1080 px width, 728 needs 1456 px and fails,
			// while 468 needs 936 px and fits, so 468x60 is chosen.
			for(int i=0;i<sizes.length;i++){
				if((int)sizes[i][1]*scale<=screenWidth && (int)sizes[i][2]*scale<=screenHeight){
					AdUtils.log("Size = " + sizes[i][1]);
					defaultSlot[0] = sizes[i][1];
					defaultSlot[1] = sizes[i][2];
					break;
				}
			}
		} catch (Exception e) {}
		// Falls back to 320x50 when nothing fits or the metrics lookup throws.
		return defaultSlot;
	}

	private void stopTimer() {
		try {
			if (ctimer != null) {
				ctimer.cancel();
			}
		} catch (Exception e) {
			AdUtils.log("Error stopping timer: " + e.getMessage());
		}
	}

	private void writeIgnoredAds() {
		// Serializes as "id:count," pairs, so {a=2, b=1} becomes "a:2,b:1," in HashMap iteration
		// order.
		String toStore = "";
		for (String identifier : shownCampaigns.keySet()) {
			toStore += identifier + ":" + shownCampaigns.get(identifier) + ",";
		}
		SharedPreferences.Editor e = getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE).edit();
		e.putString("ignore",toStore);
		e.commit();
	}

	void buildIgnoreList() {
		try {
			SharedPreferences prefs = getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
			mIgnoreList = prefs.getString("ignore", "");
			// String.split drops the trailing empty piece left by the final comma. An empty stored
			// string, or any malformed entry, throws inside the loop, and the catch then discards
			// every count read so far.
			String[] splitList = mIgnoreList.split(",");
			for (String item : splitList) {
				String[] split = item.split(":");
				shownCampaigns.put(split[0],Integer.parseInt(split[1]));
			}
		} catch (Exception e) {
			shownCampaigns = new HashMap<String, Integer>();
		}
	}

	@Override
	protected void closeInternal() {
		try {
			getAdTarget().removeView(mImageView);
			// Moves past the campaign that was on screen, so a later showAd starts at the next
			// one.
			campaignIndex++;
			if(ctimer != null) {
				ctimer.cancel();
			}
		} catch(Exception e) { }
	}

	void constructView() {
		mImageView = new ImageView(getActivity());

		final float scale = getActivity().getResources().getDisplayMetrics().density;
		float[] size = getOptimalSlotSize();

		int wpx = (int) (size[0] * scale + 0.5f);
		int hpx = (int) (size[1] * scale + 0.5f);
		// The shared layout params take the chosen slot size in pixels before the view is added.
		adParams.width = wpx;
		adParams.height = hpx;
		getAdTarget().addView(mImageView, adParams);
		AdUtils.log(getClass().getName() + " - onProviderCreate");
	}

	@Override
	public void createInternal(boolean testMode) {
		try {
			constructView();
			mLoader = new TalriraAdLoader(this);
			mLoader.execute(getAdManager());
			buildIgnoreList();
		} catch (Exception e) {
			AdUtils.log(getName() + " - failed onProviderCreate");
			stopTimer();
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {
		if (mImageView != null)
			mImageView.setVisibility(View.GONE);
		else
			AdUtils.log("Cannot hide FS provider, view null");
	}

	@Override
	public void pauseInternal() {
		AdUtils.log(getClass().getName() + ": Pausing ad");
		try {
			if(ctimer != null) {
				ctimer.cancel();
			}
		} catch(Exception e) { }
	}

	@Override
	protected void refreshInternal() {}

	@Override
	protected void resumeInternal() {
		AdUtils.log(getClass().getName() + ": Resuming ad");
		// If no tick was recorded, timeLeft is 0 and the timer finishes at once, which moves to
		// the next campaign.
		startCountdown(timeLeft);
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	public void showAd() {
		// An empty list, a null list or an exhausted index stops the timer and reports failure.
		if(campaigns != null && campaigns.size() > 0 && campaignIndex < campaigns.size()) {
			try {
				// An AsyncTask can run only once; the loop runs execute at most once because
				// didShow ends it.
				DownloadImageTask imageTask = new DownloadImageTask(mImageView);
				boolean didShow = false;

				// skip campaigns that may not be shown until one is found
				while(!didShow && campaignIndex < campaigns.size()) {
					String link = campaigns.get(campaignIndex).getClickLink();
					if(!canShowCampaign(campaigns.get(campaignIndex))) {
						campaignIndex++;
						continue;
					}

					if(mLinkListener != null && !mLinkListener.canShowAdWithLink(link)) {
						campaignIndex++;
						continue;
					}
					imageTask.execute(campaigns.get(campaignIndex));
					trackPageView("adreceived/talrira");
					mImageView.setOnClickListener(new TalriraAdClickListener(getAdManager(), campaigns.get(campaignIndex)));
					didShow = true;
					// Display time is given in seconds; Integer.MIN_VALUE means the campaign has
					// none.
					if(campaigns.get(campaignIndex).getDislayTime() != Integer.MIN_VALUE) {
						refreshTimeInMs = campaigns.get(campaignIndex).getDislayTime() * 1000;
					}
					startCountdown(refreshTimeInMs);
					// The count rises and is saved when the image download starts, even if the
					// download later fails.
					Integer shown = shownCampaigns.get(campaigns.get(campaignIndex).getIdentifier());
					shownCampaigns.put(campaigns.get(campaignIndex).getIdentifier(), shown == null ? 1 : shown + 1);
					writeIgnoredAds();
				}
				if(!didShow) {
					AdUtils.log(getClass().getName() + " - no more valid campaigns available");
					stopTimer();
					onAdViewFailed();
				}

			} catch(Exception e) {
				AdUtils.log(getClass().getName() + " - " + e.getMessage());
				stopTimer();
				onAdViewFailed();
			}
		} else {
			AdUtils.log(getClass().getName() + " - Calling ad failed");
			stopTimer();
			onAdViewFailed();
		}
	}

	@Override
	public void showInternal() {
		if (mImageView != null)
			mImageView.setVisibility(View.VISIBLE);
		else
			AdUtils.log("Cannot show FS provider, view null");
	}

	public void start(List<Campaign> camps) {
		AdUtils.log("Campaigns retrieved; Showing Ads");
		campaigns = camps;
		showAd();
	}

	void startCountdown(long ms) {
		// Ticks each second to record the remaining time. On finish it advances campaignIndex and
		// calls showAd again, so campaigns rotate until none qualify, and then failure is
		// reported.
		ctimer = new CountDownTimer(ms, 1000) {
			@Override
			public void onFinish() {
				timeLeft = 0;
				campaignIndex++;
				showAd();
			}
			@Override
			public void onTick(long millisUntilFinished) {
				timeLeft = millisUntilFinished;
			}
		}.start();
	}

	private class DownloadImageTask extends AsyncTask<Campaign,Void,Bitmap> {
		ImageView bmImage;
		Campaign campaign = null;
		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}
		/**
		 * Runs off the UI thread and returns null on any error, which onPostExecute treats as
		 * failure.
		 */
		protected Bitmap doInBackground(Campaign... campaigns) {
			Bitmap image = null;
			try {
				campaign = campaigns[0];
				String addr = campaigns[0].getAdImage();
				AdUtils.log("Calling ad image: " + addr);
				InputStream in = new URL(addr).openConnection().getInputStream();
				image = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				AdUtils.log("Error getting ad image: " + e.getMessage());
			}
			return image;
		}
		protected void onPostExecute(Bitmap result) {
			// Success is reported only for a decoded bitmap; the serve-count call afterwards
			// swallows its own errors.
			if (result != null) {
				bmImage.setImageBitmap(result);
				onAdViewSuccess();

				String locale = getActivity().getResources().getConfiguration().locale.getCountry();
				AdManager overAdManager = getAdManager();
				String platform = overAdManager.getPlatformName();
				
				try {
					HttpUtils.callUrl(ApiHelper.getAdvertImageUrl(overAdManager.getBaseAddress(), campaign.getGuid(),
							campaign.getAdImage(), locale, platform, overAdManager.getAdditionalParameters()));
				} catch (Exception e) {
					AdUtils.log("Could not increment advert serve count");
				}

			} else {
				stopTimer();
				onAdViewFailed();
			}
		}
	}
	private class TalriraAdClickListener implements View.OnClickListener {
		private AdManager adManager;

		private Campaign campaign = null;

		public TalriraAdClickListener(AdManager am, Campaign camp) {
			adManager = am;
			campaign = camp;
		}
		@Override
		public void onClick(View view){
			try {
				adManager.trackPageView("adclicked/talrira");
				// The LinkListener handles the click first; if there is none, or it returns false,
				// the link opens through an ACTION_VIEW intent.
				if(mLinkListener == null || !mLinkListener.clickAdWithLink(campaign.getClickLink())) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getClickLink()));
					getActivity().startActivity(intent);
				}

				AdManager cManager = getAdManager();
				String locale = getActivity().getResources().getConfiguration().locale.getCountry();
				String platform = cManager.getPlatformName();

				HttpUtils.callUrl(ApiHelper.getAdIncrementUrl(adManager.getBaseAddress(), campaign.getGuid(),
						locale, platform, adManager.getAdditionalParameters()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a click, the countdown is replaced with a 500 ms one so the next campaign
			// shows almost at once.
			stopTimer();
			startCountdown(500);
		}
	}
}
