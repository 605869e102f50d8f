// Stand-in for the AppsFlyer conversion listener.
package com.appsflyer;

public interface AppsFlyerConversionListener {}
