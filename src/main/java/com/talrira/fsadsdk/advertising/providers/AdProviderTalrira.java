/*
 * Fetches one image banner from a fixed ad server. AdLoader's background step sends the app
 * package name and country, reads the imageUrl= and imageLink= lines from the text reply, and
 * downloads the image. onPostExecute then adds a clickable 320x48 dp ImageView to the ad target
 * and reports success, or reports failure when anything is missing. A click tracks a page view and
 * opens the link. The visibility, pause, resume and refresh lifecycle methods do nothing here.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class AdProviderTalrira extends AdProvider {
	ImageView mImageView = null;
	String mImageLink = "";
	Drawable mRetrievedImage = null;
	AdLoader mLoader = null;
	private String mProviderName = "talrira";

	@Override
	protected void closeInternal() {
		getAdTarget().removeView(mImageView);
	}

	@Override
	public void createInternal(boolean testMode) {	
		try {
			mLoader = new AdLoader();
			mLoader.execute(getAdManager());
		} catch (Exception e) {
			onAdViewFailed();
		}
	}

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void hideInternal() {}

	@Override
	protected void pauseInternal() {}

	@Override
	protected void refreshInternal() {}

	@Override
	protected void resumeInternal() {}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	@Override
	public void showInternal() {}

	private class AdLoader extends AsyncTask<AdManager,Void,Void> implements View.OnClickListener {
		AdManager mAdManager = null;

		// Get the link and the ad image
		@Override
		protected Void doInBackground(AdManager... params) {
			// Kept in a field because onPostExecute and onClick use the same AdManager.
			mAdManager = params[0];

			String imageUrl = "";
			try {
				String appName = "";

				String lang = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
				appName = mAdManager.getActivity().getPackageName();

				URL requestUrl = new URL("http://www.adserver.example/mobileads/requestad.php?appid=" + appName + "&locale=" + lang);
				AdUtils.log("URL = " + requestUrl);
				BufferedReader in = new BufferedReader(new InputStreamReader(requestUrl.openStream()));

				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// The substring offsets equal the prefix lengths, 9 and 10 characters, so
					// "imageLink=x" gives "x". If a key appears more than once, the last line
					// wins.
					if (inputLine.startsWith("imageUrl=")) {
						imageUrl = inputLine.substring(9);
					} else if (inputLine.startsWith("imageLink=")) {
						mImageLink = inputLine.substring(10);
					}
				}
				in.close();
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}

			// Both values need more than one character; otherwise no image is fetched and
			// mRetrievedImage stays null.
			if (imageUrl.length() > 1 && mImageLink.length() > 1) {
				try {
					URL aURL = new URL(imageUrl);
					InputStream inputStream = (InputStream) aURL.getContent();
					mRetrievedImage = Drawable.createFromStream(inputStream, "src");
					inputStream.close();
				} catch (MalformedURLException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onClick(View v) {
			trackPageView("adclicked/talrira");
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mImageLink));
			mAdManager.getActivity().startActivity(intent);		
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (mRetrievedImage != null && mImageLink.length() > 1) {
				mImageView = new ImageView(mAdManager.getActivity());
				mImageView.setImageDrawable(mRetrievedImage);
				// AdLoader is its own click listener and opens mImageLink.
				mImageView.setOnClickListener(this);
				final float scale = mAdManager.getActivity().getResources().getDisplayMetrics().density;
				// fixed banner size in pixels
				int wpx = (int) (320.0f * scale + 0.5f);
				int hpx = (int) (48.0f * scale + 0.5f);
				adParams.width = wpx;
				adParams.height = hpx;
				getAdTarget().addView(mImageView, adParams);
				trackPageView("adreceived/talrira");
				Log.w("AndroidRuntime", getClass().getName() + " - onProviderCreate");
				onAdViewSuccess();
			} else {
				// Reached when the image could not be decoded or the link is missing.
				onAdViewFailed();
			}
		}
	}
}
