/*
 * Maps a provider type constant to a new analytics provider instance.
 */
package com.talrira.fsadsdk.advertising.analytics;

import android.app.Activity;

/**
 * Factory class for constructing analytics provider
 */
public class AnalyticsProviderFactory {
    public static final int GOOGLE_ANALYTICS_PROVIDER = 1;
    public static final int FLURRY_ANALYTICS_PROVIDER = 2;

    public static IAnalyticsProvider create(int providerType, Activity activity, String analyticsId, ITrackingStrategy strategy) {
        switch(providerType) {
            case FLURRY_ANALYTICS_PROVIDER:
                return new FlurryAnalyticsProvider(activity, analyticsId, strategy);
            // Any type other than FLURRY_ANALYTICS_PROVIDER, including unknown numbers, yields the
            // Google provider, and that provider is not given the tracking strategy.
            default:
                return new GoogleAnalyticsProvider(analyticsId, activity);
        }
    }
}
