/*
 * Wraps a MobFox banner AdView as an AdProvider. createInternal builds the view hidden, sizes it
 * from the best slot among four banner sizes and attaches it to the ad target. After that, the
 * SDK's AdListener callbacks report success or failure to the base class. Show, hide, pause and
 * resume act on that one view and report failure when it is null, while closeInternal detaches the
 * view and nulls it. The mAdFailCalled flag, reset on each create, limits the failure report from
 * noAdFound and adClosed to one per created view.
 */
package com.talrira.fsadsdk.advertising.providers;

import android.graphics.Color;
import android.view.View;

import com.adsdk.sdk.Ad;
import com.adsdk.sdk.AdListener;
import com.adsdk.sdk.banner.AdView;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdProviderMobFox extends AdProvider implements AdListener {

	private AdView 		mMobFoxView 	= null;
	/**
	 * Set by whichever of noAdFound or adClosed reports a failure first, so the other does not
	 * report it again; createInternal clears it for each new view.
	 */
	private boolean 	mAdFailCalled 	= false;
	private String 		mMobFoxPublisherId;
	private String 		mProviderName 	= AdProviders.MOB_FOX;
	/**
	 * Candidate sizes for getOptimalSlotSize, which picks one of them for the current screen.
	 */
	private List<BannerSizes> bannerSizesMap = new ArrayList<BannerSizes>(Arrays.asList(BannerSizes.BANNER_728X90, BannerSizes.BANNER_320X50,
			BannerSizes.BANNER_300X50, BannerSizes.BANNER_216X36));

	public AdProviderMobFox(String publisherId){
		mMobFoxPublisherId = publisherId;
	}

	@Override
	public void adClicked() {
		recordClick();
	}

	@Override
	public void adClosed(Ad arg0, boolean arg1) {
		AdUtils.log(getName() + " - Ad closed");
		if(!mAdFailCalled){
			onAdViewFailed();
			mAdFailCalled = true;
		}
	}

    @Override
    public void adLoadSucceeded(Ad ad) {
    	// A load callback that arrives after closeInternal has nulled the view is logged and not
    	// reported as a success.
    	if(mMobFoxView == null){
    		AdUtils.log("Can't load mobfox, view null");
    		return;
    	}

        AdUtils.log(getName() + " - Ad Loaded");
        onAdViewSuccess();
    }

    @Override
    public void adShown(Ad arg0, boolean arg1) {
        //Nothing to do here
    }

	@Override
	protected void closeInternal() {
		if(mMobFoxView != null){
			// Detaching the listener before removing the view keeps late SDK callbacks from
			// reaching this provider once the view is gone.
			mMobFoxView.setAdListener(null);
			mMobFoxView.setVisibility(View.GONE);
			mMobFoxView.pause();

			getAdTarget().removeView(mMobFoxView);
			mMobFoxView = null;
		} else {
			AdUtils.log("Can't close mobfox, already gone");
		}
	}

    @Override
    public void createInternal(boolean testMode) {
        try {

            mMobFoxView = new AdView(getActivity(), "http://my.mobfox.com/request.php", mMobFoxPublisherId, false, false);
            BannerSizes size = getOptimalSlotSize(getActivity(), bannerSizesMap);
            // getBannerSizeValues gives the width at index 0 and the height at index 1 for the
            // chosen size.
            int[] adSize = getBannerSizeValues(size);

            int width = adSize[0];
            int height = adSize[1];
            AdUtils.log("MobFox banner size optimized to: " + size.toString());

            mMobFoxView.setBackgroundColor(Color.TRANSPARENT);
            mMobFoxView.setAdspaceWidth(width);
            mMobFoxView.setAdspaceHeight(height);
            mMobFoxView.setContentDescription(getName());
            mMobFoxView.setAdListener(this);

            // The view starts hidden and becomes visible only through showInternal.
            mMobFoxView.setVisibility(View.GONE);
            mAdFailCalled = false;

            getAdTarget().addView(mMobFoxView, adParams);

            AdUtils.log(getName() + " - onProviderCreate");

        } catch (Exception e){
            // Any exception while building or attaching the view is reported as a single ad
            // failure.
            onAdViewFailed();
        }
    }

    @Override
    public String getName() {
        return mProviderName;
    }

	@Override
	public void hideInternal() {
		if(mMobFoxView != null){			
			AdUtils.log("MobFox hide");
			mMobFoxView.setVisibility(View.GONE);
		} else {
			AdUtils.log("Can't hide mobfox, view null");
		}
	}

    @Override
    public void noAdFound() {
        AdUtils.log(getName() + " - No ad found");
        if(!mAdFailCalled){
            onAdViewFailed();
            mAdFailCalled = true;
        }
    }
	
	@Override
	public void pauseInternal() {		
		if(mMobFoxView != null){
			mMobFoxView.pause();
			hide();
			
			AdUtils.log("Mobfox paused");
		} else {
			onAdViewFailed();
			AdUtils.log("Can't pause mobfox, view null");
		}
	}
	
	@Override
	protected void refreshInternal() {	
		
	}
	
	@Override
	protected void resumeInternal() {
		if(mMobFoxView != null){
			mMobFoxView.resume();
			show();
			
			AdUtils.log("Mobfox resumed");
		} else {
			AdUtils.log("Can't resume mobfox, view null");
			onAdViewFailed();
		}
	}

    @Override
    public void setName(final String name) {
        this.mProviderName = name;
    }
	
	@Override
	public void showInternal() {
		if(mMobFoxView != null){			
			AdUtils.log("MobFox show");
			mMobFoxView.setVisibility(View.VISIBLE);
		} else {
			AdUtils.log("Can't show mobfox, view null");
			onAdViewFailed();
		}
	}
}
