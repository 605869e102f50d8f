/*
 * Holds the string keys that name ad providers. The MobFox, Samsung and Smaato providers use their
 * key as the default value of getName, and setName can replace it. Each constant named
 * INTERSTITIAL has a value ending in "Int", and each named VIDEO has one ending in "Vid"; the rest
 * name banner providers. Changing a value changes the name those providers report.
 */
package com.talrira.fsadsdk.advertising.providers;

public class AdProviders {
	
	public static final String  ADCOLONY_VIDEO    = "adcolonyVid";
    
    public static final String  AD_MOB            = "admob";

    public static final String AD_MOB_INTERSTITIAL   = "admobInt";

    public static final String  AMAZON            = "amazon";

    public static final String  CHARTBOOST_INTERSTITIAL    = "chartboostInt";

    public static final String  CHARTBOOST_VIDEO    = "chartboostVid";

    public static final String  FACEBOOK          = "facebook";

    public static final String FACEBOOK_INTERSTITIAL = "facebookInt";

    public static final String  TALRIRA        = "talrira";

    public static final String  INMOBI           = "in_mobi";

    public static final String   INMOBI_INTERSTITIAL = "in_mobiInt";

    public static final String INNERACTIVE = "inneractive";

    public static final String   INNERACTIVE_INTERSTITIAL = "inneractiveInt";

    public static final String JUMP_TAP = "jumptap_high";
	
    public static final String JUMP_TAP_LOW = "jumptap_low";

    public static final String   LEADBOLT_INTERSTITIAL = "leadboltInt";

    public static final String  MADVERTISE        = "madvertise";

    public static final String  MILLENNIAL        = "millennial";

    public static final String   MILLENNIAL_INTERSTITIAL = "millennialInt";

    public static final String  MOB_FOX           = "mobfox";

    public static final String   MOPUB_INTERSTITIAL = "mopubInt";

    public static final String  MO_PUB            = "mopub";

    public static final String  NATIVEX_VIDEO    = "nativexVid";

    public static final String  SAMSUNG           = "samsung";

    public static final String  SMAATO           = "smaato";

    public static final String SMAATO_INTERSTITIAL = "smaatoInt";

    public static final String   SUPERSONIC_VIDEO    = "supersonicVid";

    public static final String    UNITY_VIDEO    = "unityadsVid";

    public static final String   VUNGLE_VIDEO    = "vungleVid";

}
