/*
 * Chooses a banner size from the pixel width of an activity's screen, and writes debug messages to
 * the Android log when the shared logEnabled switch is on.
 */
package com.talrira.fsadsdk.advertising.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talrira.fsadsdk.advertising.BannerSize;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdUtils {

    /**
     * Global switch shared by every caller of log; while it is false, log writes nothing.
     */
    public static boolean logEnabled = false;

    /**
     * The map is rebuilt on each call and must stay a LinkedHashMap so the loop sees the keys in
     * insertion order. The market argument is not read. Example: a width of 800 fails 10000 and
     * 1000 but passes 680, giving the BannerSize(480, 60, 1) entry; widths under 480 fall through
     * to the same entry as key 480.
     */
    public static BannerSize getBannerSize(Activity activity, int market) {
        Map<String, BannerSize> dimensionMap = new LinkedHashMap<String, BannerSize>();
        dimensionMap.put("10000", new BannerSize(768, 90, 3));
        dimensionMap.put("1000", new BannerSize(728, 90, 2));
        dimensionMap.put("680", new BannerSize(480, 60, 1));
        dimensionMap.put("480", new BannerSize(320, 50, 0));
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Entries go from the widest down, so the first whose key, a minimum width, is at most the
        // screen width wins: the largest size the screen supports.
        for (String key : dimensionMap.keySet()) {
            log("is " + displayMetrics.widthPixels + " < " + Integer.parseInt(key));
            if (displayMetrics.widthPixels >= Integer.parseInt(key)) {
                log("Returning: " + dimensionMap.get(key));
                return dimensionMap.get(key);
            }
        }
        log("Returning thid: " + dimensionMap.get("480"));
        return dimensionMap.get("480");
    }

    public static void log(String message) {
        if (message != null && logEnabled) {
            Log.d("fsad-sdk", message);
        }
    }

}
