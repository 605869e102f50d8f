/*
 * Base for the interstitial providers: it holds the manager and listener that subclasses notify, a
 * numeric provider id, and a per-provider show counter with a configurable cap. create reads a
 * show limit keyed by getName() from the AdManager's result container and then calls the
 * subclass's initialise. Any renaming through setName or updateName must therefore happen before
 * create for the lookup to use the new name.
 */
package com.talrira.fsadsdk.advertising.providers.Interstitials;

import android.app.Activity;

import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.InterstitialManager;
import com.talrira.fsadsdk.advertising.json.ApplicationInfo;
import com.talrira.fsadsdk.advertising.json.IResultContainer;
import com.talrira.fsadsdk.advertising.utils.AdUtils;

public abstract class InterstitialProvider {

	protected InterstitialManager mInterstitialManager = null;
	protected InterstitialListener listener = null;
	
	public static final int INTERSTITIAL_PROVIDER_ADMOB = 1;
	public static final int INTERSTITIAL_PROVIDER_CHARTBOOST = 2;
	public static final int INTERSTITIAL_PROVIDER_FACEBOOK = 3;
	public static final int INTERSTITIAL_PROVIDER_INNERACTIVE = 4;
	public static final int INTERSTITIAL_PROVIDER_LEADBOLT = 5;
	public static final int INTERSTITIAL_PROVIDER_MILLENNIAL = 6;
	public static final int INTERSTITIAL_PROVIDER_MOPUB = 7;
	public static final int INTERSTITIAL_PROVIDER_SMAATO = 8;
    public static final int INTERSTITIAL_PROVIDER_INMOBI = 9;

    private int mShowCount = 0;
    private static final int INTERSTITIAL_SHOW_COUNT = 3;
    private int mMaximumShowCount = INTERSTITIAL_SHOW_COUNT;
	
	private int mProviderID;
	
	public void create(final AdManager adManager)
    {
        // Get the discovered show count
        final IResultContainer resultContainer = adManager.getContainer();
        if (resultContainer != null) {
            final ApplicationInfo appInfo = resultContainer.getApplicationInfo();
            if (appInfo != null) {
                final int showLimit = appInfo.getProviderShowLimit(getName());
                // Zero or a negative limit keeps the default cap of 3. A missing container or app
                // info skips the lookup without logging.
                if (showLimit > 0) {
                    setShowLimit(showLimit);
                }
                else {
                    AdUtils.log("Show limit read failed");
                }
            }
        }

        initialise();
    }

    private void setShowLimit(final int showLimit)
    {
        AdUtils.log("Show limit changed to " + showLimit + " for " + getName());
        mMaximumShowCount = showLimit;
    }

	public int getProviderID() {
		return mProviderID;
	}

	public abstract String getName();
	public abstract void initialise();
	public abstract void loadInterstitial();	
	public abstract void onPause();
	public abstract void onResume(Activity activityReference);
	public abstract void setName(String name);

	public void setManager(InterstitialManager interstitialManager) {
		this.mInterstitialManager = interstitialManager;		
	}
	
	public void setProviderID(int id)
	{
		mProviderID = id;
	}
	
	public void show() {
		
	}

	public void interstitialCreate(boolean disableBackButton) {
		
	}
	
	/**
	 * Position 0 leaves the name alone; position 2 turns mopubInt into mopubInt3. Each call
	 * appends to the current name, so calling it twice appends twice.
	 */
	public void updateName(int positionID){
		if(positionID > 0){
			setName(getName() + (positionID + 1) );
		}
	}

	public void interstitialPause() {
		
	}

	public void interstitialResume() {
		
	}

	public void interstitialClose() {
		
	}

    public boolean canShow() {
        // With a limit of 3 this is true for counts 0 to 2, allowing three shows.
        return mShowCount < mMaximumShowCount;
    }

    /**
     * Counts up without bound; once it reaches mMaximumShowCount, canShow stays false, and nothing
     * here resets it.
     */
    public void increaseShowCount() {
        mShowCount++;
    }

}
