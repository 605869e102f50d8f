/*
 * Shows a web page in a popup over the Activity and keeps it hidden until the page has loaded.
 * show() builds the WebView and popup, loads the page and sizes the popup. The popup is first
 * displayed only from onPageFinished, when the view is made visible and touchable. The static
 * popup and view are shared by all instances and are cleared on dismissal or on a failed setup.
 */
package com.talrira.fssdk.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

public class MailBoxWindow {

	private static final String MAILBOX_URL = "https://mailbox.example/acs";
	/**
	 * These fields are static, so at most one mailbox popup exists per process. show() returns
	 * true early while one is set; a dismissal or a failed show() clears them.
	 */
	private static PopupWindow mPopupWindow;
	private static WebView mWebView;

	private Activity mActivity;
	
	public MailBoxWindow(Activity activity) {
		mActivity = activity;
	}
	
	public boolean show() {
		boolean result = true;

		try {
			if (mPopupWindow != null) {
				AccountManager.log("Mailbox already exists");
				return true;
			}

			mPopupWindow = new PopupWindow();
			mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						mPopupWindow = null;
						mWebView = null;
					}
				});
			mWebView = new WebView(mActivity);

			mWebView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			WebSettings settings = mWebView.getSettings();

			// JavaScript and no-cache loading are switched on only on API 17 and newer; older
			// devices load the page with default settings.
			if (Build.VERSION.SDK_INT >= 17) {
				settings.setJavaScriptEnabled(true);
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

				AccountManager.log("jscript enabled");
			}

			// The popup is anchored to whichever view has focus now. If none does, parent is null
			// and the size read below throws into the catch, which returns false.
			final View parent = mActivity.getCurrentFocus();

			mWebView.loadUrl(MAILBOX_URL);

			mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onConsoleMessage(String message, int lineNumber,
							String sourceID) {
						AccountManager.log("WEB :: " + message + " (@line "
								+ lineNumber + ")");
					}
				});

			mWebView.setWebViewClient(new WebViewClient() {

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// Showing happens here so the popup appears only once the page has
						// content; the negative offset of the anchor's height lifts the popup up
						// over the anchor itself.
						view.setVisibility(View.VISIBLE);
						mPopupWindow.showAsDropDown(parent, 0, -parent
								.getHeight());
						mPopupWindow.setTouchable(true);
						mPopupWindow.update();
						view.setBackgroundColor(Color.TRANSPARENT);
					}

					// Every navigation is loaded in this same WebView instead of being handed to
					// another app.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						AccountManager.log("loading url " + url);

						return true;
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

			// Returning true consumes long clicks, so the WebView's default long-press handling
			// does not run.
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						return true;
					}
				});

			// Example: an anchor 720 wide and 1280 high is swapped below to a popup 1280 wide and
			// 720 high.
			int width = parent.getWidth();
			int height = parent.getHeight();

			if (height > width) {
				// always use landscape dimensions
				int tmp = width;
				width = height;
				height = tmp;
			}

			mPopupWindow.setWidth(width);
			mPopupWindow.setHeight(height);
			// The popup stays untouchable until onPageFinished enables touch.
			mPopupWindow.setTouchable(false);
			mPopupWindow.setAnimationStyle(android.R.style.Animation);

			mPopupWindow.update();

			// Alpha 1 of 255 keeps the view nearly transparent while loading; onPageFinished then
			// makes it fully transparent.
			mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			mWebView.setVisibility(View.INVISIBLE);
			mWebView.setInitialScale(1);

		} catch (Exception e) {
			e.printStackTrace();
			AccountManager.log("Error showing mailbox");
			// The page must not finish loading into a popup that was never set up.
			if (mWebView != null) {
				mWebView.destroy();
			}
			mPopupWindow = null;
			mWebView = null;
			return false;
		}

		return result;
	}

}
