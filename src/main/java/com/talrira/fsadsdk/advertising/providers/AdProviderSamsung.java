/*
 * Binds an AdHubView that already exists in the activity layout, found by the view id passed to
 * the constructor, and starts loading one fixed-size banner when created. Load results arrive
 * through the listener callbacks and go to the base class as success or failure. Close, show,
 * hide, pause, resume and refresh do nothing here.
 */
package com.talrira.fsadsdk.advertising.providers;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;

public class AdProviderSamsung extends AdProvider implements AdNotificationListener {
	
	private AdHubView 	adView 			= null;
	private String 		inventoryId;
	private int			viewId;
	private String 		mProviderName 	= AdProviders.SAMSUNG;	
	
	public AdProviderSamsung(String inventoryId, int appId, int viewId){
		this.inventoryId = inventoryId;
		this.viewId = viewId;
	}

	
	@Override
	protected void closeInternal() {
				
	}
	
	@Override
	public void createInternal(boolean testMode) {
		try {			
			AdUtils.log(getName() + " - onProviderCreate");
			// If the id names a view of another type, the cast throws and the catch below reports
			// a failure. If no view has that id, findViewById returns null and init throws
			// instead.
			adView = (AdHubView) getActivity().findViewById(this.viewId);
			// The size is always 320x50.
			adView.init(getActivity(), inventoryId, AdSize.BANNER_320x50);
			adView.setListener(this);
			adView.setContentDescription(getName());

			AdUtils.log(getName() + " - loading ad");
			adView.startAd();
			
		} catch (Exception e){
			e.printStackTrace();
			onAdViewFailed();
		}
	}

    @Override
    public String getName() {
        return mProviderName;
    }

    @Override
	public void onAdReceived(AdHubView adHubView) {
		AdUtils.log(getName() + " - Ad loaded");
		onAdViewSuccess();
	}

	@Override
	public void onAdFailed(AdHubView adHubView, Exception exception) {		
		AdUtils.log(getName() + " - Ad loading failed - " + exception.getMessage());
		onAdViewFailed();
	}

    @Override
    public void setName(String name) {
        this.mProviderName = name;
    }

    @Override
	public void hideInternal() {		
		
	}
	
	@Override
	protected void pauseInternal() {		
		
	}
	
	@Override
	protected void refreshInternal() {		
		
		
	}
	
	@Override
	protected void resumeInternal() {
		
		
	}
	@Override
	public void showInternal() {
		
	}


}
