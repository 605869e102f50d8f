/*
 * Drives a Smaato BannerView as an AdProvider. The constructor picks the banner dimensions, 728x90
 * or 320x50, from the best slot for the screen, and the ad-space id by device type. createInternal
 * then builds the view once, sizes it in pixels, sets the publisher and ad-space ids and starts a
 * load with auto-reload off. Each load sets mShouldSendEvent and the listener clears it on the
 * first result, so each createInternal or refreshInternal call reports at most one success or
 * error. Show, hide, pause and resume change visibility and report failure when the view is
 * absent.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;
import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.exception.ClosingLandingPageFailed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdProviderSmaato extends AdProvider {

    private BannerView mBannerView;
    private String     mPublisherID;
    private String 		mAdSpaceID;
    private AdListenerInterface mAdListener;
    private Activity mActivity;
    /**
     * True while a requested load has not yet reported its result; the listener checks and clears
     * it so later callbacks for the same load are ignored.
     */
    private boolean	mShouldSendEvent;
    /**
     * Banner size in density-independent pixels, converted to device pixels in createInternal.
     */
    private int mAdWidth;
    private int mAdHeight;
    private String 		mProviderName 	= AdProviders.SMAATO;
    private List<BannerSizes> bannerSizesMap = new ArrayList<BannerSizes>(Arrays.asList(BannerSizes.BANNER_728X90, BannerSizes.BANNER_320X50));
    
    public AdProviderSmaato(final Activity activity, final String adClientId, final String adSpaceIdPhone, final String adSpaceIdTablet) {
        super();
        try {
        	BannerSizes size = getOptimalSlotSize(activity, bannerSizesMap);
            // If the optimal slot is BANNER_728X90 the banner is 728x90; any other slot falls back
            // to 320x50.
            switch(size) {
            	case BANNER_320X50:
            		mAdWidth = 320;
            		mAdHeight = 50;
            		break;
            	case BANNER_728X90:
            		mAdWidth = 728;
            		mAdHeight = 90;
            		break;
				default:
					mAdWidth = 320;
					mAdHeight = 50;
					break;
            }
        	
            mAdSpaceID = (DeviceCapabilities.getDeviceType(activity) == "tablet") ? adSpaceIdTablet : adSpaceIdPhone;
        } catch (Exception ex) {
            // On failure the ad-space id stays null, so Long.parseLong in createInternal will
            // throw.
            mAdSpaceID = null;
            AdUtils.log(getName() + " " + ex.getMessage());
            onAdViewFailed();
        } catch (OutOfMemoryError e) {
        	mAdSpaceID = null;
        	AdUtils.log(getName() + " Out of memory");
        	onAdViewFailed();
        }
        
        AdUtils.log("Smaato: width " + mAdWidth + " height " + mAdHeight);
        
        mPublisherID = adClientId;
        mActivity = activity;
    }

    @Override
	protected void closeInternal() {

        if (mBannerView != null) {
            // Subviews are cleared and the banner detached first. Auto-reload and pending animator
            // messages are then stopped so nothing reloads or animates on the discarded view.
            mBannerView.removeAllViews(); //remove subviews like WebView
            getAdTarget().removeView(mBannerView); //remove the bannerView
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.setVisibility(View.GONE);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView = null;
        }
    }

    @SuppressLint("NewApi")
	@Override
	protected void createInternal(final boolean testMode) {
        // One BannerView per provider; calling createInternal again before closeInternal does
        // nothing.
        if (mBannerView == null) {
            mBannerView = new BannerView(getActivity());
            // Converts dp to pixels, rounding to nearest. With density 2.0, width 320 gives
            // (int)(640 + 0.5) = 640; with density 1.5, height 50 gives (int)(75.5) = 75.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            		(int)( mAdWidth * mActivity.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f),
            		(int)( mAdHeight * mActivity.getApplicationContext().getResources().getDisplayMetrics().density + 0.5f));
            // The two alignment rules place the banner within the RelativeLayout target.
            lp.addRule(getXAlignment());
            lp.addRule(getYAlignment());
            mBannerView.setLayoutParams(lp);
            getAdTarget().addView(mBannerView);
            mBannerView.getAdSettings().setAdDimension(AdDimension.DEFAULT);
            // Both ids must be decimal digit strings; otherwise parseLong throws a
            // NumberFormatException, which is not caught in this method.
            mBannerView.getAdSettings().setPublisherId(Long.parseLong(mPublisherID));
            mBannerView.getAdSettings().setAdspaceId(Long.parseLong(mAdSpaceID));
            mBannerView.setScalingEnabled(false);
            mBannerView.setContentDescription(getName());

            mAdListener = new AdListenerInterface() {
                public void onReceiveAd(AdDownloaderInterface downloader, ReceivedBannerInterface banner) throws AdReceiveFailed {
                	// An ERROR banner goes to onAdError, which hides the view and reports failure;
                	// any other status goes to onAdLoaded. Either happens only while
                	// mShouldSendEvent is set.
                	if(banner.getStatus() == BannerStatus.ERROR) {
                		Log.e("", banner.getErrorCode() + " " + banner.getErrorMessage());
                		if(mShouldSendEvent) {
	                		onAdError();
	                		mShouldSendEvent = false;
                		}
                	} else {
                		if(mShouldSendEvent) {
	                		onAdLoaded();
	                		mShouldSendEvent = false;
                		}
                	}
                }
            };

            mBannerView.addAdListener(mAdListener);
            mBannerView.setBannerStateListener(new BannerStateListener() {
                public void onWillOpenLandingPage(BaseView arg0) {
                	onAdClicked();
                }
                public void onWillCloseLandingPage(BaseView arg0) throws ClosingLandingPageFailed {}
            });

            // With auto-reload off and queued animator messages dropped, a banner loads only when
            // createInternal or refreshInternal asks for one.
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            // Set just before the load so that the listener reports exactly this load's result.
            mShouldSendEvent = true;
            mBannerView.asyncLoadNewBanner();
        }
    }

    @Override
    public String getName() {
        return mProviderName;
    }

    @Override
	protected void hideInternal() {
        if (mBannerView != null) {
            AdUtils.log("hiding smaato");
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
            mBannerView.postInvalidate();
        } else {
            onAdViewFailed();
        }
    }

    public void onAdClicked() {
        recordClick();
    }

    public void onAdError() {
    	// An error arriving after closeInternal has nulled the view is ignored and reports no
    	// failure.
    	if (mBannerView != null) {
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
            onAdViewFailed();
    	}
    }

    public void onAdLoaded() {
        // Likewise, a load that completes after close reports no success.
        if (mBannerView != null) {            
                onAdViewSuccess();
        }
    }

    @Override
	protected void pauseInternal() {
    	AdUtils.log("Pausing smaato");
        // Pausing only stops reloads and hides the view; resumeInternal makes it visible again but
        // starts no new load.
        if (mBannerView != null) {
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mBannerView.setVisibility(View.GONE);
        }else {
            onAdViewFailed();
        }
    }

    @Override
	protected void refreshInternal() {
        if(mBannerView != null) {
            AdUtils.log("refreshing smaato");
            mBannerView.setAutoReloadEnabled(false);
            mBannerView.getBannerAnimatorHandler().removeCallbacksAndMessages(null);
            mShouldSendEvent = true;
            mBannerView.asyncLoadNewBanner();
        } else {
            onAdViewFailed();
        }
    }

    @Override
	protected void resumeInternal() {
        if (mBannerView != null) {
        	AdUtils.log("resuming smaato");
            mBannerView.setVisibility(View.VISIBLE);
        } else {
            onAdViewFailed();
        }
    }

    @Override
    public void setName(String name) {
        this.mProviderName = name;
    }

    @Override
	protected void showInternal() {
        if (mBannerView != null) {
            AdUtils.log("showing smaato");
        	mBannerView.setVisibility(View.VISIBLE);
        } else {
            onAdViewFailed();
        }
    }
}
