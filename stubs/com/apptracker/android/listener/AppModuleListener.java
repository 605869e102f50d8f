// Stand-in for the LeadBolt (AppTracker) module listener.
package com.apptracker.android.listener;

public interface AppModuleListener {
	void onModuleLoaded(String placement);
	void onModuleFailed(String placement, String error, boolean isCache);
	void onModuleClosed(String placement);
	void onMediaFinished(boolean closed);
	void onModuleCached(String placement);
	void onModuleClicked(String placement);
}
