/*
 * Forwards analytics calls to one provider chosen at construction, the Omniata-backed one being
 * the only type. A static disabled flag is set by setDisabled or by an omniata_enabled setting of
 * 0 (default 1). The flag is shared by all instances and never cleared; when it is set,
 * construction skips creating the provider and every call returns false or does nothing.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import com.talrira.fsadsdk.advertising.ApplicationSettings;

import org.json.JSONObject;

public class AnalyticsManager {
	private static boolean mDisabled=false;

    public enum eAnalyticsProvider {
        ANALYTICS_PROVIDER_OMNIATA
    }

    private AnalyticsProvider mAnalyticsProvider;

	public static void setDisabled() {
		mDisabled = true;
	}

    public AnalyticsManager(Context context,eAnalyticsProvider type, String userId, String clientKey, String serverKey)
    {
        if (ApplicationSettings.getValueInt(context, "omniata_enabled", 1) == 0) {
			mDisabled = true;
			return;
		}

		// Checked after the settings test, so an earlier setDisabled call also leaves the provider
		// null; the guard in each method keeps it from being used.
		if (mDisabled)
			return;

    	switch(type)
    	{
	    	// clientKey and serverKey are passed by position as the provider's secret key and API
	    	// key arguments.
	    	case ANALYTICS_PROVIDER_OMNIATA: mAnalyticsProvider=new OmniataStatisticsProvider();
	    	mAnalyticsProvider.initialize(context,userId, clientKey, serverKey);

    	}
    }

    public boolean disablePushNotification()
    {
		if (mDisabled)
			return false;

    	return mAnalyticsProvider.disablePushNotifications();
    }

    public boolean enablePushNotification(String project_number)
    {
		if (mDisabled)
			return false;

    	return mAnalyticsProvider.enablePushNotifications(project_number);
    }

	public void getChannelData(IChannelListener channelListener, int channelID) {
		if (mDisabled)
			return;

		mAnalyticsProvider.getChannelData(channelListener,channelID);
	}

    public boolean setApiKey(String apiKey)
    {
		if (mDisabled)
			return false;

    	return mAnalyticsProvider.setApiKey(apiKey);

    }

    public boolean setUserIDI(String userId)
    {
		if (mDisabled)
			return false;

    	return mAnalyticsProvider.setUserID(userId);
    }
    
    public boolean trackEvent(String eventName, JSONObject params)
    {
		if (mDisabled)
			return false;

    	// A null params picks the overload without parameters, and trackRevenue makes the same
    	// choice.
    	if (params==null)
    		return mAnalyticsProvider.trackEvent(eventName);
    	else
    		return mAnalyticsProvider.trackEvent(eventName, params);
    }

    public boolean trackLoad()
    {
		if (mDisabled)
			return false;

    	return mAnalyticsProvider.trackLoadEvent();
    }

    
    public boolean trackRevenue(double amount, String currency, JSONObject params)
    {
		if (mDisabled)
			return false;

    	if (params==null)
    		return mAnalyticsProvider.trackRevenue(amount, currency);
    	else
    		return mAnalyticsProvider.trackRevenue(amount, currency, params);	    	
    }

}
