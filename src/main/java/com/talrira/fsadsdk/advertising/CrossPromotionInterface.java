/*
 * Bridge exposed to JavaScript in a WebView: each @JavascriptInterface method forwards a page
 * event to the owning HtmlCrossPromotionDialog. A page load notifies the dialog, and each button
 * method reports the choice and dismisses the promotion. WebView calls these methods on its
 * JavaScript bridge thread, not on the UI thread.
 */
package com.talrira.fsadsdk.advertising;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class CrossPromotionInterface {
    private Context mContext;
    private HtmlCrossPromotionDialog mCrossPromotionDialog;
    
    /** Instantiate the interface and set the context */
    public CrossPromotionInterface(Context c, HtmlCrossPromotionDialog promotionDialog) {

    	mContext = c;
    	mCrossPromotionDialog = promotionDialog;
    	
    }

    /** Show a toast from the web page */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface	
    public void promoLoaded() {
		Log.e("", "On promo loaded");
        mCrossPromotionDialog.onPromotionLoaded();    	
    }
    
    @JavascriptInterface	
    public void neverButton() {
    	mCrossPromotionDialog.neverButtonClicked();
        mCrossPromotionDialog.dismissPromotion();
        Log.e("", "never pressed");
    }

    @JavascriptInterface	
    public void noButton() {
		Log.e("", "no pressed");
		mCrossPromotionDialog.noButtonClicked();
        mCrossPromotionDialog.dismissPromotion();
    }

    @JavascriptInterface	
    public void yesButton() {
		Log.e("", "yes pressed");
        // Yes dismisses the promotion before reporting the click; Never and No report first and
        // dismiss afterwards.
        mCrossPromotionDialog.dismissPromotion();
        mCrossPromotionDialog.yesButtonClicked();
    }

}
