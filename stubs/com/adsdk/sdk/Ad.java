// Stand-in for the MobFox ad type.
package com.adsdk.sdk;

public class Ad {}
