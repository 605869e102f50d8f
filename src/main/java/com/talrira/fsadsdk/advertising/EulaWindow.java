/*
 * Shows a one-time EULA page from the app's assets in a popup WebView and records acceptance in a
 * preference. show() builds one popup, shared by every instance through static fields. The popup
 * stays hidden and untouchable until the page finishes loading. On newer platforms an
 * EulaInterface object is exposed to page script as "Android". onEulaAccepted and onEulaCanceled
 * close the popup and notify the listener, and only acceptance writes the preference that
 * isEulaAcceptedAlready reads.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.talrira.fssdk.account.AccountManager;

@SuppressWarnings("deprecation")
public class EulaWindow 
{
	private Activity mActivity;
	private EULAListener mEulaListener;
	
	//Increment this number if a new EULA should be issued
	private static final int EULA_VERSION = 1;
	/**
	 * Static, so one popup serves every EulaWindow; show() builds nothing while it is non-null,
	 * and the accept and cancel handlers clear it.
	 */
	private static PopupWindow mPopupWindow;
	private static WebView mWebView;

	
	public EulaWindow(Activity act, EULAListener listener)
	{
		this.mEulaListener = listener;
		this.mActivity = act;
	}
	
	/**
	 * The key embeds the version, giving "EULAVERSION_1_SHOWED" now; raising EULA_VERSION yields a
	 * new key, so an earlier acceptance no longer counts.
	 */
	private static final String EULA_KEY = "EULAVERSION_" + getEulaVersion() + "_SHOWED";
	
	public static int getEulaVersion()
	{
		return EULA_VERSION;
	}
	
	public static boolean isEulaAcceptedAlready(Activity activityContext)
	{
		// Any nonzero stored value means accepted; a missing key falls back to 0.
		return AdManager.getPrefValueInt(activityContext, EULA_KEY, 0) != 0;
	}
	
	private void setEulaAccepted()
	{
		AdManager.setPrefValueInt(mActivity, EULA_KEY, 1);
	}
	
	public void onEulaAccepted()
	{
		// Dismissal is only posted to the UI thread, while the preference write and listener call
		// run at once, so the listener may run before the popup is gone.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		});
		setEulaAccepted();
		if (mEulaListener != null)
			mEulaListener.onEULAAccepted();
	}
	
	public void onEulaCanceled()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}
		});
		if (mEulaListener != null)
			mEulaListener.onEULACanceled();
	}
	
	public boolean show()
	{
		boolean ret = true;
		try
		{
			// An existing popup is left as it is, and show() still returns true.
			if (null == mPopupWindow)
			{
				mPopupWindow = new PopupWindow();
				mWebView = new WebView(mActivity);
				
				mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				
				WebSettings webSettings = mWebView.getSettings();

				// Script, no-cache loading and the "Android" bridge are set up only on API 17 and
				// later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
				    webSettings.setJavaScriptEnabled( true );
				    webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE );
		
				    AccountManager.log("jscript enabled");
					mWebView.addJavascriptInterface(new EulaInterface(mActivity, this), "Android");
				}
				
				// The focused view is both anchor and size source; without one the exception lands
				// in the catch below, which clears the popup and returns false.
				final View parent =  mActivity.getCurrentFocus();
				if (parent == null)
					throw new IllegalStateException("no focused view to show the EULA on");
				
				mWebView.loadUrl("file:///android_asset/index.html");
				
				mWebView.setWebChromeClient(new WebChromeClient() {
		                @Override
		                public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		                	AccountManager.log("WEB :: "+message + " (@line "+lineNumber+")");
		                }
		            });
				
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url)
					{
					    super.onPageFinished(view, url);
						view.setVisibility(View.VISIBLE);
						// The popup appears only after the page has loaded; the negative y offset
						// of the anchor's height places it over the anchor rather than below it.
						mPopupWindow.showAsDropDown(parent, 0, -parent.getHeight());
						mPopupWindow.setOutsideTouchable(false);
						mPopupWindow.setTouchable(true);					
						mPopupWindow.setFocusable(false);
						mPopupWindow.update();
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						boolean ret = true;
						if (url == null || !url.startsWith("file://"))
						{
							view.getContext().startActivity(
									new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						else
						{
							ret = false;
							view.loadUrl(url);
							AccountManager.log("loading url " + url);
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
				
				// consume long clicks so no text selection appears
				mWebView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return true;
					}
				});
				// The larger side becomes the width, so a 720x1280 anchor gives a 1280x720 popup.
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
				// Until onPageFinished shows it, the popup ignores touches and the view stays
				// invisible over a background of alpha 1.
				mPopupWindow.setTouchable(false);
				mPopupWindow.setAnimationStyle(android.R.style.Animation);
				mPopupWindow.update();
				mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

				mWebView.setVisibility(View.INVISIBLE);
				mWebView.setInitialScale(1);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AccountManager.log("Error showing mailbox");
			mPopupWindow = null;
			ret = false;
		}
		
		return ret;
	}	
	
}
