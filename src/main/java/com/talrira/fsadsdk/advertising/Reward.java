package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An install reward (a promotion's guid or a package name, and an amount), kept in the REWARDS
 * preferences: the amount while it is pending, 0 once the game has given it
 * (updateRewardsStatus), so the same reward is not added again.
 */
public class Reward {
	private static final String REWARDS = "REWARDS";
	private String mId;
	private int mAmount;

	private Reward(String id, int amount) {
		mId = id;
		mAmount = amount;
	}

	public String getId() {
		return mId;
	}

	public int getAmount() {
		return mAmount;
	}

	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences(REWARDS, Context.MODE_PRIVATE);
	}

	public static void addPendingReward(String id, int amount, Activity activity) {
		if (!prefs(activity).contains(id))
			prefs(activity).edit().putInt(id, amount).commit();
	}

	public static Reward getPendingInstallReward(Activity activity, String id) {
		int amount = prefs(activity).getInt(id, 0);
		return amount > 0 ? new Reward(id, amount) : null;
	}

	public static List<Reward> getPendingInstallRewards(Activity activity) {
		List<Reward> rewards = new ArrayList<Reward>();
		for (Map.Entry<String, ?> entry : prefs(activity).getAll().entrySet()) {
			if ((Integer) entry.getValue() > 0)
				rewards.add(new Reward(entry.getKey(), (Integer) entry.getValue()));
		}
		return rewards;
	}

	public static void updateRewardsStatus(List<Reward> rewards, Activity activity) {
		SharedPreferences.Editor editor = prefs(activity).edit();
		for (Reward reward : rewards)
			editor.putInt(reward.mId, 0);
		editor.commit();
	}
}
