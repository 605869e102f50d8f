// Stand-in for the Inneractive error codes.
package com.inneractive.api.ads.sdk;

public enum InneractiveErrorCode { NO_FILL }
