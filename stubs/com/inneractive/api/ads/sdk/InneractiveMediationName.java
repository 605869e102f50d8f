// Stand-in for the Inneractive mediation names.
package com.inneractive.api.ads.sdk;

public enum InneractiveMediationName { OTHER }
