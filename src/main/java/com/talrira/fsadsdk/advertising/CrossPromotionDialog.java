/*
 * Picks one cross-promotion from the AdManager's container and shows it in a dialog built in code,
 * with an icon, a title, a description and Yes/No/Never buttons. execute creates an AppInfo, and
 * its show method first reads the comma-separated ignore list from the ignored_appreleases
 * preferences. It then selects a promotion through getCrossPromotion and skips reward promotions
 * that already have a pending install reward. The icon is downloaded by an AsyncTask that pings
 * the server's promotion image URL after a successful download. Yes may record a pending reward,
 * adds the promotion to the ignore list, opens its click URL and pings the click counter; No marks
 * the promotion not-now; Never adds it to the ignore list.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.talrira.fsadsdk.advertising.utils.ApiHelper;
import com.talrira.fsadsdk.advertising.utils.HttpUtils;

import java.io.InputStream;
import java.net.URL;

public class CrossPromotionDialog {
	
	AdManager mAdManager;
	boolean mCanShowDialog = true;
	/**
	 * Holds an absolute deadline in epoch milliseconds, set by setTimeout, or 0 for no deadline.
	 */
	volatile long mTimeout = 0;
	int mStartupCount = 0;
	Dialog mAppDlg = null;
	/**
	 * Holds the comma-separated identifiers of promotions answered Yes or Never. show loads it,
	 * and the button handlers append to it and write it back.
	 */
	String mIgnoreList = "";
	LinkListener mLinkListener;
	
	static final String APPRELEASE_DATAFILE = "ignored_appreleases";
	static final String APPRELEASE_TITLE_ID = "app_title";
	static final String APPRELEASE_APPNAME_ID = "app_name";
	static final String APPRELEASE_DESCRIPTION_ID = "app_desc";
	static final String APPRELEASE_PACKAGE_ID = "app_package_id";
	
	/**
	 * This field is static, so the button listeners read whichever promotion was shown most
	 * recently by any instance.
	 */
	private static CrossPromotionCollection.CrossPromotion showingPromo = null;
	
	/**
	 * Converts density-independent pixels to pixels with the display density, rounding to the
	 * nearest pixel. For example, 72 dp at density 2.0 gives 144.5, truncated to 144; at density
	 * 1.5 it gives 108.5, truncated to 108.
	 */
	private int dipToPx(int dp)
	{
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Activity act = mAdManager.getActivity();
		act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float logicalDensity = displayMetrics.density;
		Log.e("", "scale " + logicalDensity);
		return (int)(dp * logicalDensity + 0.5f);
	}
	
	public CrossPromotionDialog(AdManager adManager, LinkListener linkListener)
	{
		mAdManager = adManager;
		mLinkListener = linkListener;
	}
	
	/**
	 * Builds a fresh AppInfo and shows it; any exception that escapes show is swallowed here.
	 */
	public void execute(long timeoutOverrule, int iStartCount)
	{
		try
		{
			AppInfo info = new AppInfo ();
			info.show();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private boolean isInstalled(String pckName)
	{
		return mAdManager.isPackageInstalled(pckName);
	}
	
	/**
	 * Dismisses the current dialog and drops it; a second call does nothing, because the field has
	 * been cleared.
	 */
	public void Destroy()
	{
		if(mAppDlg != null)
		{
			mAppDlg.dismiss();
			mAppDlg = null;
		};
	}
	
	class AppInfo
	{
		String mTitle = null;
		String mAppname = null;
		String mDesc = null;
		String mPackageId = null;
		String mIconURL = null;
		Drawable mIcon = null;
		
		
		/**
		 * Downloads the promotion's image URL into the given ImageView. The promotion is kept so
		 * that onPostExecute can report the image view to the server.
		 */
		private class DownloadImageTask extends AsyncTask<CrossPromotionCollection.CrossPromotion, Void, Bitmap> {
		    ImageView bmImage;
		    CrossPromotionCollection.CrossPromotion promotion = null;

		    public DownloadImageTask(ImageView bmImage) {
		        this.bmImage = bmImage;
		    }

		    protected Bitmap doInBackground(CrossPromotionCollection.CrossPromotion... promos) {
		        String urldisplay = null;
		        Bitmap icon = null;
				try {
					AdUtils.log("Streaming promotion icon");
					promotion = promos[0];
					urldisplay = promos[0].getImage();
			        InputStream in = new URL(urldisplay).openConnection().getInputStream();
			        icon = BitmapFactory.decodeStream(in);
			        in.close();
				} catch (Exception e) {
					AdUtils.log("Error getting image: " + e.getMessage());
				}
		        return icon;
		    }

		    protected void onPostExecute(Bitmap result) 
		    {
		    	// Only a decoded bitmap triggers the server ping, so a failed download or an
		    	// undecodable image is not counted.
		    	if(result != null)
		    	{
		    		bmImage.setImageBitmap(result);
		    		// getCountry yields the locale's country code, which is passed on to the URL
		    		// helper.
		    		String lang = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
			        final String platformName = mAdManager.getPlatformName();
					// notify server:
					try {
						String url = ApiHelper.getPromotionsImageUrl(mAdManager.getBaseAddress(), this.promotion.getGuid(), this.promotion.getImage(), lang, platformName, mAdManager.getAdditionalParameters());
						HttpUtils.callUrl(url);
					} catch (Exception e) {
						AdUtils.log("Could not increment promotion count");
					}
		    	}
		    }
		}
		
		boolean show()
		{
			boolean bReturn = false;
			try
			{
				// The ignore list is reloaded on every show, so identifiers saved by earlier
				// dialogs are honoured.
				mIgnoreList = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE).getString("ignore", "");
				final CrossPromotionCollection.CrossPromotion promotion = getCrossPromotion();
				if(promotion == null)
					return false;
				
				// For a reward promotion, a pending install reward under the same identifier
				// blocks showing it again.
				if(promotion.getPromotionType().equals(CrossPromotionCollection.PromotionType.REWARD))
				{
					final String promoId = promotion.getIdentifier();
			        Reward reward = Reward.getPendingInstallReward(mAdManager.getActivity(), promoId);
			        if(reward != null)
			        	// If there is already a reward pending for this promo, returning false until reward has been installed.
			        	return false;
				}
				
				Activity act = mAdManager.getActivity();
				
				// Touching outside the dialog does not cancel it, so the user has to press a
				// button or press back.
				mAppDlg = new Dialog(act);
				
				mAppDlg.setCanceledOnTouchOutside(false);
				
				// create dialog layout
				LinearLayout ll = new LinearLayout(act);
				ll.setOrientation(LinearLayout.VERTICAL);
				ViewPager.LayoutParams llp = new ViewPager.LayoutParams();
				llp.width = ViewPager.LayoutParams.MATCH_PARENT;
				llp.height = ViewPager.LayoutParams.WRAP_CONTENT;	
				ll.setLayoutParams(llp);

				
				LinearLayout ll3 = new LinearLayout(act);
				ll3.setOrientation(LinearLayout.HORIZONTAL);
				ViewPager.LayoutParams llp3 = new ViewPager.LayoutParams();
				llp3.width = ViewPager.LayoutParams.MATCH_PARENT;
				llp3.height = ViewPager.LayoutParams.WRAP_CONTENT;	
				ll3.setLayoutParams(llp3);
				
				ImageView iv = new ImageView(act);
				ViewPager.LayoutParams ivlp = new ViewPager.LayoutParams();
				ivlp.gravity = Gravity.LEFT;
				ivlp.width = dipToPx(72);
				ivlp.height = dipToPx(72);
				iv.setPadding(dipToPx(10), 0, 0, 0);
				iv.setLayoutParams(ivlp);

				TextView tv = new TextView(act);
				tv.setPadding(dipToPx(10), 0, dipToPx(10), 0);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
				ViewPager.LayoutParams tvlp = new ViewPager.LayoutParams();
				tvlp.width = ViewPager.LayoutParams.WRAP_CONTENT; tvlp.height = ViewPager.LayoutParams.MATCH_PARENT; tvlp.gravity = Gravity.CENTER;
				tv.setLayoutParams(tvlp);
				// add the icon and the title
				ll3.addView(iv);
				ll3.addView(tv);
				
				ll.addView(ll3);
				
				TextView tv2 = new TextView(act);
				tv2.setPadding(dipToPx(20), dipToPx(5), dipToPx(20), 0);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
				// add the description
				ViewPager.LayoutParams tvlp2 = new ViewPager.LayoutParams();
				tvlp2.width = ViewPager.LayoutParams.WRAP_CONTENT; tvlp2.height = ViewPager.LayoutParams.WRAP_CONTENT; tvlp2.gravity = Gravity.LEFT;
				tv2.setLayoutParams(tvlp2);
				ll.addView(tv2);
				
				LinearLayout llButton = new LinearLayout(act);
				llButton.setOrientation(LinearLayout.HORIZONTAL);
				llButton.setPadding(0, dipToPx(10), 0, dipToPx(5));
				ViewPager.LayoutParams llpButton = new ViewPager.LayoutParams();
				llpButton.width = ViewPager.LayoutParams.MATCH_PARENT;
				llpButton.height = ViewPager.LayoutParams.WRAP_CONTENT;	
				llButton.setLayoutParams(llpButton);
		
				// now create the three buttons
				Button b1 = new Button(act); 
				b1.setGravity(Gravity.CENTER);
				ViewPager.LayoutParams b1lp = new ViewPager.LayoutParams();
				b1lp.width = dipToPx(100);
				b1lp.height = ViewPager.LayoutParams.WRAP_CONTENT;
				b1lp.gravity = Gravity.CENTER;
				b1.setLayoutParams(b1lp);
				b1.setText("Yes");

				Button b2 = new Button(act); 
				b2.setGravity(Gravity.CENTER);
				// b2 and b3 reuse b1's layout params object, so any change to b1lp affects all
				// three buttons.
				b2.setLayoutParams(b1lp);
				b2.setText("No");

				Button b3 = new Button(act); 
				b3.setGravity(Gravity.CENTER);
				b3.setLayoutParams(b1lp);
				b3.setText("Never");
				
				llButton.addView(b1);
				llButton.addView(b2);
				llButton.addView(b3);
				
				ll.addView(llButton);
				
				
				// now assign info into fields
				new DownloadImageTask(iv).execute(promotion);
				
				mAppDlg.setTitle(promotion.getDialogTitle());
				tv.setText(promotion.getTitle());
				tv2.setText(promotion.getDescription());
				
				mAppDlg.addContentView(ll, llp);

				// This must be set before any button can be pressed, because all three listeners
				// read it.
				showingPromo = promotion;
				
				b1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(showingPromo.getPromotionType().equals(CrossPromotionCollection.PromotionType.REWARD))
						{
							// Record reward for installation, if not already installed
							final String promoId = showingPromo.getIdentifier();
							int promoReward = showingPromo.getRewardAmount();
							// A pending reward is recorded only when the identifier is non-empty,
							// the amount is positive and the target package is not yet installed.
							// For example, an amount of 0 records nothing.
							if(promoId != null && !promoId.equals("") && promoReward > 0 && !mAdManager.isPackageInstalled(showingPromo.getTargetPackageName()))
								Reward.addPendingReward(promoId, promoReward, mAdManager.getActivity());
						}

						// never show this promotion again
						try
						{
							// A comma separator is added only when the list is already non-empty.
							// For example, "" plus "p1" gives "p1", and adding "p2" then gives
							// "p1,p2".
							if(mIgnoreList.length() > 0)
								mIgnoreList += (","+showingPromo.getIdentifier());
							else
								mIgnoreList += showingPromo.getIdentifier();
							SharedPreferences.Editor prefEditor = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE).edit();
							prefEditor.putString("ignore", mIgnoreList);
							prefEditor.commit();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						};
						try
						{
							mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/yes");

							// The link listener gets the first chance at the click URL; a VIEW
							// intent is fired only when the listener is absent or returns false.
							if(mLinkListener == null || !mLinkListener.clickAdWithLink(showingPromo.getClickUrl()))
					        {
								Intent goToMarket = new Intent(Intent.ACTION_VIEW, 
										Uri.parse(showingPromo.getClickUrl()));
								mAdManager.getActivity().startActivity(goToMarket);
					        }
					        
					        // Call server for storing click
					        final String lang = mAdManager.getActivity().getResources().getConfiguration().locale.getCountry();
					        final String platformName = mAdManager.getPlatformName();
							// notify server:
							String url = ApiHelper.getPromoIncrementUrl(mAdManager.getBaseAddress(), showingPromo.getGuid(), lang, platformName, mAdManager.getAdditionalParameters());
							HttpUtils.callUrl(url);

						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
						// The dialog is dismissed even if tracking or opening the link threw.
						mAppDlg.dismiss();
					}
				});
				
				b2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// No only sets the not-now state, which getCrossPromotion checks; it
						// leaves the ignore list untouched.
						showingPromo.setNotNow();
						mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/no");
						mAppDlg.dismiss();
					}
				});
	
				b3.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// never show this promotion again
						try
						{
							mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/never");
							if(mIgnoreList.length() > 0)
								mIgnoreList += (","+showingPromo.getIdentifier());
							else
								mIgnoreList += showingPromo.getIdentifier();
							SharedPreferences.Editor prefEditor = mAdManager.getActivity().getSharedPreferences(APPRELEASE_DATAFILE, Context.MODE_PRIVATE).edit();
							prefEditor.putString("ignore", mIgnoreList);
							prefEditor.commit();
						}
						catch(Exception e)
						{
							
						};
						mAppDlg.dismiss();
					}
				});
				
				
				Log.e("", "showing promo");
				mAdManager.trackPageView("apprelease/" + showingPromo.getIdentifier() + "/show");
				mAppDlg.show();
				bReturn = true;
				
			}
			catch(Exception e)
			{
				Log.e("", "showing promo failed: " + e);
				AdUtils.log("Error showing cross promotion: " + e.getMessage());
			}
			return bReturn;
		}
	}
	
	/**
	 * Returns the first promotion, in collection order, that meets four conditions: it is not in
	 * the ignore list, the link listener accepts it, its start count is between 0 and the versioned
	 * start count, and it is not in the not-now state. It returns null when there is no container
	 * or no match.
	 */
	CrossPromotionCollection.CrossPromotion getCrossPromotion()
	{
		CrossPromotionCollection.CrossPromotion bestPromo = null;
		AdUtils.log("Getting crosspromotion"); 
		
		if(mAdManager.getContainer() == null || mAdManager.getContainer().getPromotions() == null)
			return null;
		
		for(CrossPromotionCollection.CrossPromotion promo : mAdManager.getContainer().getPromotions().getCrossPromotions())
		{
			// The ignore check below wraps both the list and the identifier in commas, so only
			// whole entries match. For example, the list "p1,p12" skips "p12" but not "p2". A
			// promotion with an empty identifier is never skipped by this check.
			Log.e("", "promo");
			
			// skip a promotion answered Yes or Never before
			if(promo.getIdentifier().length() > 0 && ("," + mIgnoreList + ",").contains("," + promo.getIdentifier() + ","))
				continue;
			
			AdUtils.log("Crosspromotion target package not found, ok");

			if(mLinkListener != null)
				if(!mLinkListener.canShowAdWithLink(promo.getClickUrl()))				
					continue;
			
			AdUtils.log("Crosspromotion can show ads, ok " + promo.getStartCount() + " " + mAdManager.getStartCountWithVersion());
			
			// A negative start count never qualifies. Otherwise a promotion qualifies once the
			// versioned start count reaches it; for example, a start count of 3 qualifies from 3
			// upward.
			if(promo.getStartCount() >= 0 && promo.getStartCount() <= mAdManager.getStartCountWithVersion())
			{
				AdUtils.log("Crosspromotion startcount, ok");
				bestPromo = promo;
				// A qualifying promotion in the not-now state is discarded and the scan continues,
				// so a later promotion can still be picked.
				if(bestPromo.notNow())
					bestPromo = null;
				else
					break;
			}
		}
		return bestPromo;
	}

		
	public void setTimeout(long timeOut)
	{
		// 0 clears the timeout; any other value becomes an absolute deadline, so 5000 gives the
		// current time plus five seconds.
		if(timeOut == 0)
			mTimeout = 0;
		else
			mTimeout = System.currentTimeMillis() + timeOut;
	}

}
