/*
 * Implements the analytics provider contract by delegating each call to the static Omniata SDK
 * methods. Every boolean method returns true when the SDK call returns normally and false when it
 * throws, so the result reports only whether an exception was raised. Channel reads work
 * differently: their result arrives later through the stored IChannelListener.
 */
package com.talrira.fsadsdk.statistics;

import android.content.Context;

import com.omniata.android.sdk.Omniata;
import com.omniata.android.sdk.OmniataChannelEngine;

import org.json.JSONArray;
import org.json.JSONObject;

public class OmniataStatisticsProvider extends AnalyticsProvider{


    final static String TAG = "OmniataStatistics";
    /**
     * Holds the listener from the latest getChannelData call. The callbacks read this field, so a
     * newer call redirects the replies to an earlier request.
     */
    IChannelListener mChannelListener;

    /**
     * Arguments pass straight to Omniata.initialize in this order; AnalyticsManager supplies its
     * clientKey as secretKey and its serverKey as apiKey.
     */
    @Override
    public boolean initialize(Context context, String userId, String secretKey, String apiKey)
    {
        try
        {
        	
            Omniata.initialize(context,userId,secretKey, apiKey);

            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public boolean disablePushNotifications() {
        try
        {
        	
            Omniata.disablePushNotifications();

            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public boolean enablePushNotifications(String project_number) {
        try
        {
            Omniata.enablePushNotifications(project_number);

            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public void getChannelData(IChannelListener channelListener, int channelID)
    {
        mChannelListener = channelListener;
        // The listener is stored before the request starts, so a reply that arrives quickly still
        // finds it.
        Omniata.channel(channelID, new OmniataChannelEngine() {
            // Both callbacks ignore the HTTP code: an error only signals failure, and a success
            // hands the raw JSON array to the listener.
            @Override
            public void onError(int httpCode, Exception e) {
                if (mChannelListener != null) {
                    mChannelListener.onMessageReadFailed();
                }
            }

            @Override
            public void onSuccess(int httpCode, JSONArray response) {
                if (mChannelListener != null) {
                    mChannelListener.onMessageReceived(response);
                }
            }

        });


    }


    @Override
    public boolean setApiKey(final String apiKey) {
        try
        {
        	
            Omniata.setApiKey(apiKey);

            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public boolean setUserID(final String userId)
    {
        try
        {

            Omniata.setUserId(userId);

            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public boolean trackAdvertiserID()
	{
        try
        {
            Omniata.trackAdvertiserID();
            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
	}

    /**
     * Called by AnalyticsManager.trackEvent when its params are null; the overload below takes the
     * JSON parameters.
     */
    @Override
    public boolean trackEvent(String eventName)
    {
        try
        {

            Omniata.track(eventName);
            return true;
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    @Override
    public boolean trackEvent(String eventName, JSONObject eventParams)
    {
        try
        {

            Omniata.track(eventName, eventParams);
            return true;
        }
        catch (Exception ex)
        {
        }

        return false;
    }

    @Override
    public boolean trackLoadEvent()
    {
        try
        {
            Omniata.trackLoad();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Likewise chosen by AnalyticsManager.trackRevenue when params is null.
     */
    @Override
    public boolean trackRevenue(double amount, String currency)
    {
        try
        {

            Omniata.trackRevenue(amount, currency);
            return true;
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    @Override
    public boolean trackRevenue(double amount, String currency,
            JSONObject eventParams)
    {
        try
        {

            Omniata.trackRevenue(amount, currency,eventParams);
            return true;
        }
        catch (Exception ex)
        {
        }

        return false;
    }
}
