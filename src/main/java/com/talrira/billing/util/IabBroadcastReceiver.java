package com.talrira.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store broadcasts that the player's purchases changed.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	private IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		mListener.receivedBroadcast();
	}
}
