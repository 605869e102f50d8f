package com.talrira.fsadsdk.advertising.json;

/**
 * The parts of the startup answer.
 */
public interface IResultContainer {
	ApplicationInfo getApplicationInfo();
	CrossPromotionCollection getPromotions();
	SettingCollection getSettings();
}
