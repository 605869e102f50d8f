/*
 * Wraps a Flurry SDK session. startTracking opens a session with verbose Flurry logging,
 * trackPageView hands paths to the injected tracking strategy while a session is open, and
 * stopTracking ends the session.
 */
package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;
import android.util.Log;

import com.talrira.fsadsdk.advertising.utils.AdUtils;
import com.flurry.android.FlurryAgent;

public class FlurryAnalyticsProvider implements IAnalyticsProvider  {
    private String mAnalyticsId;
    private Activity mActivity;
    private boolean isTracking;
    private ITrackingStrategy trackingStrategy;

    public FlurryAnalyticsProvider(Activity activity, String token, ITrackingStrategy strategy) {
        AdUtils.log("Flurry provider created");
        mActivity = activity;
        mAnalyticsId = token;
        trackingStrategy = strategy;
    }

    @Override
    public void startTracking() {
        try {
            AdUtils.log("Starting Flurry tracking...");
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setLogLevel(Log.VERBOSE);

            FlurryAgent.onStartSession(mActivity,mAnalyticsId);
            // The flag is set only after onStartSession returns, so a failed start leaves page
            // views ignored.
            isTracking = true;
        } catch (Exception e) {
            AdUtils.log("Could not start Flurry session");
        }
    }

    @Override
    public void stopTracking() {
        // The flag is cleared first, so page views stop even if ending the session throws.
        isTracking = false;
        FlurryAgent.onEndSession(mActivity);
        AdUtils.log("Stopped Flurry tracking...");

    }

    @Override
    public void trackPageView(String path) {
        try {
            if(isTracking) {
                AdUtils.log("Tracking page: " + path);
                // Exceptions from the strategy are caught here and logged rather than passed to
                // the caller.
                trackingStrategy.track(path);
            }
        } catch(Exception e) {
            AdUtils.log("Flurry: could not track page: " + e.getMessage());
        }
    }

    @Override
    public void setMainEventId(String id) {
        // don't do anything
    }
}
