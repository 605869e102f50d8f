/*
 * Holds the server base address, the two storage locations and the platform name for one market,
 * and joins an endpoint constant with a UrlBuilder's query string into a full request URL. The
 * setters for the base and storage addresses return this, so they can be chained after
 * construction.
 */
package com.talrira.fsadsdk.advertising.utils;

import com.talrira.fsadsdk.advertising.MarketVariation;

public class ApiResolver {

    /**
     * Each endpoint ends with a question mark, which is why resolveUrl asks the builder for a
     * query without one.
     */
    public static final String STARTUP_REQUEST_URL = "api/startup_request?";
    public static final String GET_CAMPAIGN_URL = "api/campaigns?";
    public static final String AD_INCREMENT_URL = "api/increment_ad_requests?";
    public static final String PROMO_INCREMENT_URL = "api/increment_promotion_clicks?";
    public static final String PROMOTION_IMAGE_URL = "api/get_promotion_image?";
    public static final String ADVERT_IMAGE_URL = "api/get_advert_image?";

    /**
     * Default locations, kept until the setters replace them.
     */
    private String baseAddress = "http://203.0.113.10:3000/app_dev.php/";
    private String promotionStorageUrl = "http://203.0.113.10/promotions/";
    private String advertisementStorageUrl = "http://203.0.113.10/advertisements/";
    private String platform;

    public ApiResolver(int marketVariation) {
        platform = MarketVariation.derivePlatformName(marketVariation);
    }

    public String getAdvertisementStorageUrl() {
        return advertisementStorageUrl;
    }

    public String getBaseAddress() {
        return baseAddress;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPromotionStorageUrl() {
        return promotionStorageUrl;
    }

    /**
     * buildUrl removes the builder's key-value pairs as it writes them and appends to the
     * builder's own buffer, so clear the builder before reusing it, or earlier output is repeated
     * after the endpoint.
     */
    public String resolveUrl(String endpoint, UrlBuilder urlBuilder) {
        return baseAddress + endpoint + urlBuilder.buildUrl(false);
    }

    public ApiResolver setAdvertisementStorageUrl(String advertisementStorageUrl) {
        this.advertisementStorageUrl = advertisementStorageUrl;
        return this;
    }

    public ApiResolver setBaseAddress(String baseAddress) {
        this.baseAddress = baseAddress;
        return this;
    }

    public void setMarketVariation(int marketVariation) {
        this.platform = MarketVariation.derivePlatformName(marketVariation);
    }

    public ApiResolver setPromotionStorageUrl(String promotionStorageUrl) {
        this.promotionStorageUrl = promotionStorageUrl;
        return this;
    }
}
