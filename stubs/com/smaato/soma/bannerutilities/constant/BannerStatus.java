// Stand-in for the Smaato banner status.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus { SUCCESS, ERROR }
