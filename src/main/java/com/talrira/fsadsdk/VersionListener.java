package com.talrira.fsadsdk;

/**
 * Hears from AdManager when the startup answer's version settings are above the running version.
 */
public interface VersionListener {
	void onVersionExpired(int currentVersion, int minimumRequiredVersion);
	void onNewVersionAvailable(int currentVersion, int latestVersion);
}
