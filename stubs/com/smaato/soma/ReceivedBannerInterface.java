// Stand-in for the Smaato received banner.
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
	BannerStatus getStatus();
	String getErrorCode();
	String getErrorMessage();
}
