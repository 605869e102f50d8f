/*
 * Wraps an MMInterstitial so the shared interstitial flow can initialise, fetch and display it,
 * and turns the SDK's RequestListener callbacks into calls on the InterstitialManager and the
 * optional InterstitialListener. setManager has to run before initialise, which reads the
 * manager's activity. initialise has to run before loadInterstitial or show, since the
 * interstitial field is null until then. A completed fetch reports loaded, a failed one reports
 * failed, a single tap reports an interaction, and closing the overlay reports a dismiss and a
 * successful view.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class AdProviderMillennialInterstitial extends InterstitialProvider implements RequestListener {

    private MMInterstitial interstitial = null;
	private String millennialId;

	public AdProviderMillennialInterstitial(String millennialId) {
		this.millennialId = millennialId;
	}

	@Override
	public void setName(String name) {
		mProviderName = name;
	}

	private String mProviderName = "millennialInt";

	@Override
	public String getName() {
		return mProviderName;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume(Activity activity) {
	}

	/**
	 * Fires when the displayed ad closes; the listener hears the dismiss before the manager
	 * records the view as successful.
	 */
	@Override
	public void MMAdOverlayClosed(MMAd ad) {
		if(listener != null){
			listener.onInterstitialDismiss();
		}
		mInterstitialManager.onInterstitialViewSuccess();
	}

	@Override
	public void MMAdOverlayLaunched(MMAd ad) {
	}

	@Override
	public void initialise() {
		AdUtils.log(getName() + " - Initialising");
        interstitial = new MMInterstitial(mInterstitialManager.getActivity());
        interstitial.setApid(millennialId);
        interstitial.setListener(this);
        MMRequest request = new MMRequest();
    	
		interstitial.setMMRequest(request);

	}

	@Override
	public void loadInterstitial() {

		try
		{
			AdUtils.log(getName() + " - Loading interstitial");
	        // This only starts the request; the result arrives later through requestCompleted or
	        // requestFailed. A synchronous throw is reported to the manager as a failed view
	        // instead.
	        interstitial.fetch();
		} 
		catch (Exception e)
		{
			AdUtils.log(getName() + " - " + e.getMessage());
			mInterstitialManager.onInterstitialViewFailed();
		}        
	}

	@Override
	public void MMAdRequestIsCaching(MMAd ad) {
	}


	@Override
	public void onSingleTap(MMAd ad) {

		if(listener != null){
			listener.onInterstitialInteract();
		}
	}

	@Override
	public void requestCompleted(MMAd ad) {
		AdUtils.log(getName() + " - Received interstitial ad");
		mInterstitialManager.onInterstitialLoaded();
		if(listener != null){
			listener.onInterstitialLoaded();
		}
	}

	@Override
	public void requestFailed(MMAd ad, MMException e) {
		if(17 == e.getCode()){
			// Error code 17 is treated as a successful load
			requestCompleted(ad);
		}
		else {
			// Any other code is a real failure: the listener is told first, then the manager.
			AdUtils.log("millennial Interstitial failed to load with error code: " + e.getMessage());

			if(listener != null){
				listener.onInterstitialFailed();
			}
			mInterstitialManager.onInterstitialViewFailed();
		}
	}

	@Override
	public void show() {
		
		try
		{
			AdUtils.log(getName() + " - Showing interstitial");
			interstitial.display();
			if(listener != null){
	            listener.onInterstitialShow();
			}
		} 
		catch (Exception e)
		{
			interstitial = null;
			AdUtils.log(getName() + " " + e.getMessage());
		}
		catch (OutOfMemoryError e)
		{
			interstitial = null;
			AdUtils.log(getName() + " Out of memory");
		}
	}

	/**
	 * This variant also sets the inherited listener; with the one-argument constructor it stays
	 * null and every callback skips it.
	 */
	public AdProviderMillennialInterstitial(String millennialId, InterstitialListener listener) {
		this.millennialId= millennialId;
		this.listener = listener;
	}

}
