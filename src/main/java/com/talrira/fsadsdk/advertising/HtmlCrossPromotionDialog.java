/*
 * Picks one cross promotion from the AdManager's container, prepares its HTML in a hidden popup
 * WebView, and later shows it and reports the impression. execute() builds the popup through
 * showDialog(), and showPromotion() acts only once that popup exists. The button handlers and
 * dismiss methods work on the same popup. Popup, WebView and current promotion are static, so all
 * instances share one promotion at a time. GUIDs the user accepted or declined for good are kept
 * as a comma-separated list in the "ignored_appreleases" preferences under "ignore", and
 * getCrossPromotion skips them.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection;
import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection.CrossPromotion;
import com.talrira.fsadsdk.advertising.json.CrossPromotionCollection.PromotionType;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

@SuppressWarnings("deprecation")
public class HtmlCrossPromotionDialog 
{
	private static CrossPromotionCollection.CrossPromotion mCurrentPromotion;
	/**
	 * Comma-separated GUIDs, reloaded from preferences in showDialog and extended by the yes and
	 * never handlers.
	 */
	String mIgnoreList = "";
	private static PopupWindow mPopupWindow;
	private static WebView mWebView;
	
	private ICrossPromotionListener mCrossPromotionListener;
	
	AdManager mAdManager;
	private CrossPromotionManager mCrossPromotionManager;
	LinkListener    mLinkListener;
	
	static final String APPRELEASE_PACKAGE_ID = "app_package_id";
	static final String APPRELEASE_TITLE_ID = "app_title";
	static final String APPRELEASE_DESCRIPTION_ID = "app_desc";
	static final String APPRELEASE_APPNAME_ID = "app_name";
	static final String APPRELEASE_DATAFILE = "ignored_appreleases";
	
	/**
	 * Absolute deadline in milliseconds set by setTimeout, or 0 for none; volatile so a write on
	 * one thread is seen on others.
	 */
	volatile long               mTimeout = 0;
	int                         mStartupCount = 0;

	public HtmlCrossPromotionDialog(AdManager adManager, CrossPromotionManager crossPromotionManager,
			LinkListener linkListener, ICrossPromotionListener crossPromotionListener)
	{
		this.mAdManager = adManager;
		this.mLinkListener = linkListener;
		this.mCrossPromotionListener = crossPromotionListener;
		this.mCrossPromotionManager = crossPromotionManager;
	}
	
	/**
	 * Returns the first promotion, in container order, that passes every filter below; returns
	 * null when none does or when the container or its promotions are missing.
	 */
	private CrossPromotionCollection.CrossPromotion getCrossPromotion()
	{
		AdUtils.log("Getting crosspromotion");
		if (mAdManager.getContainer() == null || mAdManager.getContainer().getPromotions() == null)
			return null;
		
		for (CrossPromotion cp : mAdManager.getContainer().getPromotions().getCrossPromotions()) 
		{	
			//skip this promotion if it can not be reshown yet
			if (!mCrossPromotionManager.checkIfReshowTimeHasPassed(cp.getGuid(), cp.getReshowTime()))
			{
				continue;
			}
			
			//dont show if user has clicked on this promotion previously
			if (!("," + mIgnoreList + ",").contains("," + cp.getGuid() + ","))
			{
				// Promotions for apps already installed are skipped.
				if (isInstalled(cp.getTargetPackageName()))
					continue;
				
				AdUtils.log("Crosspromotion target package not found, ok");
				// A link the listener refuses rules the promotion out, unless its type is HTML.
				if (mLinkListener != null 
						&& !mLinkListener.canShowAdWithLink(cp.getClickUrl())
						&& cp.getPromotionType() != PromotionType.HTML)
					continue;
				AdUtils.log("Crosspromotion can show ads, ok " + cp.getStartCount() + " " + mAdManager.getStartCountWithVersion()); 
				// A negative start count is never eligible; otherwise the app's versioned start
				// count must have reached it, so 3 qualifies from the third start on.
				if (cp.getStartCount() < 0 || cp.getStartCount() > mAdManager.getStartCountWithVersion())
					continue;

				AdUtils.log("Crosspromotion startcount, ok"); 
				if (!cp.notNow())
				{
					return cp;
				}
				else
					AdUtils.log("No ads clicked for this promo, not showing."); 
			}
		}
		
		return null;
	}
	
	private void hideNavigationKeys()
	{
		// Re-hides the navigation bar on the activity's decor view once the popup is gone.
		mAdManager.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);		
	}
	
	private boolean isInstalled(String packageName)
	{
		return mAdManager.isPackageInstalled(packageName);
	}
	
	/**
	 * Builds the popup for the chosen promotion but leaves it hidden. Returns true when a popup
	 * already exists or was built. Returns false when no promotion qualifies, a reward is pending,
	 * the HTML is null or any step throws.
	 */
	private boolean showDialog()
	{
		boolean ret = true;
		
		try
		{
			if (mPopupWindow != null)
			{
				AdUtils.log("Promo already exists");
				return ret;
			}
			
			Log.e("", "Showing promo");
			// Read fresh each time, so selection uses the persisted list rather than this
			// instance's earlier copy.
			mIgnoreList = mAdManager.getActivity().getSharedPreferences(HtmlCrossPromotionDialog.APPRELEASE_DATAFILE, Context.MODE_PRIVATE).getString("ignore", "");

			CrossPromotion promotion = getCrossPromotion();

			if (promotion == null)
			{
				AdUtils.log("Promotion null");
				ret = false;
			}
			
			if (ret)
			{
				AdUtils.log("got promo");
				if (promotion.getPromotionType().equals(PromotionType.REWARD))
				{
					// A reward promotion whose install reward is still pending is not offered
					// again.
					if (Reward.getPendingInstallReward(mAdManager.getActivity(), promotion.getGuid()) != null)
					{
						AdUtils.log("reward pending, canceling promotion");
						return false;					
					}
				}
				
					
				// Set before the HTML check, so a null HTML clears the popup but leaves this as
				// the current promotion.
				mCurrentPromotion = promotion;
				mCrossPromotionManager.setCrossPromotionPlacementInt(promotion.getPromotionPlacement());
				Activity activityContext = mAdManager.getActivity();
				mPopupWindow = new PopupWindow();
				mWebView = new WebView(activityContext);
				
				mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				
				WebSettings webSettings = mWebView.getSettings();

				// Script, no-cache loading and the "Android" bridge to CrossPromotionInterface
				// exist only on API 17 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
				    webSettings.setJavaScriptEnabled( true );
				    webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
				    Log.e("", "jscript enabled");
					mWebView.addJavascriptInterface(new CrossPromotionInterface(activityContext, this), "Android");
				}
				
				String html = mCurrentPromotion.getHtmlString();
				
				if (html == null)
				{
					AdUtils.log("html string is null");
					mPopupWindow = null;
					return false;
				}
				mWebView.loadData(html, "text/html", "UTF-8");
				mWebView.setWebChromeClient(new WebChromeClient() {
		                @Override
		                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		                	Log.e("", "WEB :: "+message + " (@line "+lineNumber+")");
		                }
		            });
				
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url)
					{
					    super.onPageFinished(view, url);
						
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						boolean ret = true;
						// Every branch returns true, so the WebView never follows a link on its
						// own. data: URLs are reloaded explicitly, all others go to an external
						// ACTION_VIEW activity with failures only logged, and null is ignored.
						if (url == null)
						{
							return ret;
						}
						if (url.startsWith("data:"))
						{
							view.loadUrl(url);
							Log.e("", "loading url " + url);
						}
						else
						{
							try
							{
								view.getContext().startActivity(
										new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
							catch (Exception e)
							{
								Log.e("", "error opening url " + e);
							}
						}
						
						return ret;
					}
				});
				
				mPopupWindow.setContentView(mWebView);
				
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.gravity = Gravity.CENTER;
					
				mWebView.setLayoutParams(params);
				mWebView.clearCache(true);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.setScrollbarFadingEnabled(true);
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				
				// This focused view only sets the size; showPromotion anchors to whichever view
				// has focus at that time.
				final View parent = activityContext.getCurrentFocus();
				// consume long clicks so no text selection appears
				mWebView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
				// The larger side becomes the width, e.g. 1080x1920 gives a 1920x1080 popup.
				int wdth = parent.getWidth();
				int hght = parent.getHeight();
				if (hght > wdth)
				{
					int buf = hght;
					hght = wdth;
					wdth = buf;
				}
				mPopupWindow.setWidth(wdth);
				mPopupWindow.setHeight(hght);
				// The popup stays untouchable and its view invisible until showPromotion reveals
				// it.
				mPopupWindow.setTouchable(false);
				mPopupWindow.setAnimationStyle(android.R.style.Animation);
				mPopupWindow.update();
				mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

				mWebView.setVisibility(View.INVISIBLE);
				mWebView.setInitialScale(1);
				
				AdUtils.log("Promo done");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AdUtils.log("Error showing cross promotion: " + e.getMessage());
			Log.e("", "error showing promo " + e);
			mPopupWindow = null;
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Dismisses on the calling thread, unlike dismissPromotion, so it belongs on the UI thread.
	 */
	public void destroy()
	{
		if (mPopupWindow != null)
		{
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
	}
	
	public void dismissPromotion()
	{
		if (mPopupWindow != null)
		{
			mAdManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Checked again on the UI thread because another posted task may have cleared
					// the popup in the meantime.
					if (mPopupWindow != null)
					{
						mPopupWindow.dismiss();
						mPopupWindow = null;	
						hideNavigationKeys();
						Log.e("", "dismiss called");
					}
				}
			});
			
		}
	}
	
	/**
	 * Only builds the hidden popup; showPromotion is still needed to display it, and any exception
	 * is logged here.
	 */
	public void execute(long timeout, int startupCount)
	{
		try
		{			
			showDialog();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AdUtils.log("Show x promo html dialog failed");
		}
	}

	public String getPromotionGUID()
	{
		if (mCurrentPromotion != null)
			return mCurrentPromotion.getGuid();
		
		return null;
	}
	
	/**
	 * Adds the current GUID to the ignore list and commits it synchronously, so getCrossPromotion
	 * passes it over from now on: "" becomes "g1", then "g1,g2".
	 */
	public void neverButtonClicked()
	{
		try
		{
			if (mIgnoreList.length() > 0)
			{
				mIgnoreList += "," + mCurrentPromotion.getGuid();
			}
			else
			{
				mIgnoreList += mCurrentPromotion.getGuid();
			}

			SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(HtmlCrossPromotionDialog.APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("ignore", mIgnoreList); 
			editor.commit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AdUtils.log("Never button clicked, failure");
		}
	}

	/**
	 * Nothing is written to preferences here, unlike the never and yes handlers.
	 */
	public void noButtonClicked()
	{
		if (mCurrentPromotion != null)
			mCurrentPromotion.setNotNow();
	}
	
	public void onPromotionLoaded()
	{
		AdUtils.log("On promotion loaded");
		if (mCrossPromotionListener != null)
			mCrossPromotionListener.onCrossPromotionLoaded();
	}
	
	/**
	 * 0 clears the deadline; any other value is made absolute, so 5000 at time 1,000,000 gives
	 * 1,005,000.
	 */
	public void setTimeout(long timeout)
	{
		if (timeout == 0)
			mTimeout = 0;
		else
		{
			mTimeout = System.currentTimeMillis() + timeout;
		}
	}
	
	/**
	 * Displays the popup prepared by showDialog. If checkIfCanBeShown is set and AdManager
	 * refuses, or no view has focus, the reference is dropped unshown so the next showDialog
	 * builds afresh.
	 */
	public void showPromotion(final boolean checkIfCanBeShown)
	{
		if (mPopupWindow != null)
		{
			mAdManager.getActivity().runOnUiThread(new Runnable() {
				
				public void run() {
					if (checkIfCanBeShown && !mAdManager.canShowPromotion())
					{
						mPopupWindow = null;
						return;
					}
					
					View currentView = mAdManager.getActivity().getCurrentFocus();
					if (currentView != null)
					{
						// A finishing activity leaves the popup prepared but not shown.
						if (mAdManager.getActivity().isFinishing())
							return;
						
						mWebView.setVisibility(View.VISIBLE);
						
						mPopupWindow.showAsDropDown(currentView, 0, -currentView.getHeight());
						mPopupWindow.setTouchable(true);
						mPopupWindow.update();
						// The impression and show time are recorded only when the popup is
						// actually shown.
						mAdManager.recordCrosspromotionImpression(mCurrentPromotion.getGuid());
						
						mCrossPromotionManager.savePromotionShowTime(mCurrentPromotion.getGuid());

					}
					else
						mPopupWindow = null;
				}
			});
		}
	}
	
	/**
	 * Queues an install reward when one applies, adds the promotion to the ignore list, opens its
	 * link and records the click.
	 */
	public void yesButtonClicked()
	{
		if (mCurrentPromotion != null )
		{
			if (mCurrentPromotion.getPromotionType().equals(PromotionType.REWARD))
			{
				String guid = mCurrentPromotion.getGuid();
				int reward = mCurrentPromotion.getRewardAmount();
				
			    // A reward is queued only for a non-empty GUID, a positive amount and an app not
			    // yet installed.
			    if (guid != null && !guid.equals("") && reward > 0)
			    {
					if (!mAdManager.isPackageInstalled(mCurrentPromotion.getTargetPackageName()))
					{
						Reward.addPendingReward(guid, reward, mAdManager.getActivity());
					}
			    }
			}
			try
			{
				//add to list of ignored applications
				if (mIgnoreList.length() > 0)
				{
					mIgnoreList += "," + mCurrentPromotion.getGuid();
				}
				else
				{
					mIgnoreList += mCurrentPromotion.getGuid();
				}
	
				SharedPreferences prefs = mAdManager.getActivity().getSharedPreferences(HtmlCrossPromotionDialog.APPRELEASE_DATAFILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ignore", mIgnoreList); 
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				AdUtils.log("Yes button clicked, failure");
			}

			try
			{
				//open the promotion link
				
				if (mLinkListener == null || !mLinkListener.clickAdWithLink(mCurrentPromotion.getClickUrl()))
				{
					Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentPromotion.getClickUrl()));
					mAdManager.getActivity().startActivity(market);
				}
				
				// Reached only if opening the link did not throw, so a failed open records no
				// click.
				mAdManager.recordCrosspromotionClick(mCurrentPromotion.getGuid());
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
}
