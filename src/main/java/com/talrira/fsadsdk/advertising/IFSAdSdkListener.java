package com.talrira.fsadsdk.advertising;

/**
 * Called on the AdManager's own thread once the SDK is initialised.
 */
public interface IFSAdSdkListener {
	void onFSAdSdkInitialized();
}
