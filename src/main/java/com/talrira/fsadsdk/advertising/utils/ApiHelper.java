/*
 * Builds request URLs for the ad server by filling capitalised placeholders in fixed query
 * templates with String.replace and putting the given address in front. Each getter works on its
 * own template and returns a new string, so the static templates are not changed and calls need no
 * order. The campaign and startup templates also take the text returned by
 * DeviceCapabilities.getDeviceCapabilitiesAsRequestParams.
 */
package com.talrira.fsadsdk.advertising.utils;

import com.talrira.fsadsdk.advertising.DeviceCapabilities;

public class ApiHelper {

    /**
     * Because replace is case-sensitive, the lowercase parameter names are left alone and only the
     * capitalised placeholders are filled; ADDITIONS takes ready-made query text exactly as given.
     */
    private static String advertImageUrl = "api/get_advert_image?guid=GUID&advert_image=ADVERT_IMAGE&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String promotionImageUrl = "api/get_promotion_image?guid=GUID&promotion_image=PROMOTION_IMAGE&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String adIncrementUrl = "api/increment_ad_requests?guid=GUID&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String promoIncrementUrl = "api/increment_promotion_clicks?guid=GUID&locale=LOCALE&platform=PLATFORM&ADDITIONS";
    private static String getCampaignUrl = "api/campaigns?package_name=PACKAGE_NAME" +
            "&locale=LOCALE&request=REQUEST&platform=PLATFORM&version=VERSION&startCount=START_COUNT" +
            "&currentversionstartcount=CVSC" +
            "&DEV_CAPABILITIES" +
            "&ADDITIONS";
    private static String startupRequestUrl = "api/startup_request?package_name=PACKAGE_NAME" +
            "&locale=LOCALE&version=VERSION&platform=PLATFORM&startCount=START_COUNT" +
            "&currentversionstartcount=CVSC" +
            "&DEV_CAPABILITIES" +
            "&ADDITIONS";
    private static String promotionImageUrlBase64 = "api/get_promotion_image?guid=GUID&promotion_image=PROMOTION_IMAGE&has_image=1";

    /**
     * The address is prepended as is, so it must already end with the separator that goes before
     * api/. Values are inserted without URL encoding, and String.replace throws a
     * NullPointerException if any replaced value is null.
     */
    public static String getAdIncrementUrl(String address, String advertId, String locale, String platform, String additions) {
        return address + adIncrementUrl.replace("LOCALE", locale).replace("PLATFORM", platform).replace("ADDITIONS", additions).replace("GUID", advertId);
    }

    public static String getAdvertImageUrl(String address, String advertId, String image, String locale, String platform, String additions) {
        return address + advertImageUrl.replace("GUID", advertId).replace("ADVERT_IMAGE", image).replace("LOCALE", locale).replace("PLATFORM", platform).replace("ADDITIONS", additions);
    }

    /**
     * Unlike the other promotion image URL, this one carries only the id and image name plus a
     * fixed has_image=1 flag, with no locale, platform or additions.
     */
    public static String getBase64PromotionImageUrl(String address, String promoId, String image) {
        return address + promotionImageUrlBase64.replace("GUID", promoId).replace("PROMOTION_IMAGE", image);
    }

    /**
     * Each replace acts on the whole string built so far, so a value inserted early that contains
     * a later placeholder name, such as additions containing CVSC, is rewritten too. The market
     * argument fills PLATFORM, and the three ints are written in decimal, e.g. startCount 5 gives
     * startCount=5.
     */
    public static String getCampaignUrl(String address, String packageName, String locale, String market, int request, String version, int startCount, int cvsc, String additions) {
        return address + getCampaignUrl.replace("PACKAGE_NAME", packageName).replace("LOCALE", locale).replace("PLATFORM", market).replace("REQUEST", Integer.toString(request)).replace("VERSION", version).replace("ADDITIONS", additions).replace("START_COUNT", Integer.toString(startCount)).replace("CVSC", Integer.toString(cvsc)).replace("DEV_CAPABILITIES", DeviceCapabilities.getDeviceCapabilitiesAsRequestParams());
    }

    public static String getPromoIncrementUrl(String address, String advertId, String locale, String platform, String additions) {
        return address + promoIncrementUrl.replace("LOCALE", locale).replace("PLATFORM", platform).replace("ADDITIONS", additions).replace("GUID", advertId);
    }

    public static String getPromotionsImageUrl(String address, String advertId, String image, String locale, String platform, String additions) {
        return address + promotionImageUrl.replace("LOCALE", locale).replace("PLATFORM", platform).replace("ADDITIONS", additions).replace("GUID", advertId).replace("PROMOTION_IMAGE", image);
    }

    /**
     * Same steps as getCampaignUrl without the request parameter; here the argument order puts
     * version before market.
     */
    public static String getStartUpRequestUrl(String address, String packageName, String locale, String version, String market, int startCount, int cvsc, String additions) {
        return address + startupRequestUrl.replace("PACKAGE_NAME", packageName).replace("LOCALE", locale).replace("VERSION", version).replace("PLATFORM", market).replace("START_COUNT", Integer.toString(startCount)).replace("CVSC", Integer.toString(cvsc)).replace("ADDITIONS", additions).replace("DEV_CAPABILITIES", DeviceCapabilities.getDeviceCapabilitiesAsRequestParams());
    }
}
