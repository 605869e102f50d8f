/*
 * Asks the user to rate the host app with a three-button alert and routes the answer. showDialog
 * builds the alert with this object as the listener of all three buttons. onClick records a
 * tracking page view for the choice. Yes also opens a store page chosen by the market variation,
 * and both Yes and Never set APP_RATED to 1 in the AdManager preferences. The app label and
 * package id are read once, in the constructor.
 */
package com.talrira.fsadsdk.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppRatingDialog implements DialogInterface.OnClickListener
{
	Activity mActivity = null;
	AdManager mAdManager = null;
	int mMarketVariation = 0;
	String mAppName = null;
	String mPackageId = null;
	
	// public constructor
	public AppRatingDialog(AdManager adManager, int marketVariation)
	{
		mAdManager = adManager;
		mActivity = mAdManager.getActivity();
		mMarketVariation = marketVariation;
		// get app info
		try
		{
			PackageManager pm = mActivity.getPackageManager();
			// If the package lookup fails, the exception is swallowed and both fields stay null.
			// The title then reads "Rate null?" and the store URI ends in "null".
			mAppName = pm.getApplicationLabel(pm.getPackageInfo(mActivity.getPackageName(), 0).applicationInfo).toString();
			mPackageId = mActivity.getPackageName();
		}
		catch(Exception e)
		{
		}
	}

	public Uri getRatingUri()
	{
		Uri uri = null;
		switch(mMarketVariation)
		{
		case 0:
			uri = Uri.parse("market://details?id=" + mPackageId);
			break;
		case 1:
			uri = Uri.parse("amzn://apps/android?p=" + mPackageId);
			break;
		case 2:
			uri = Uri.parse("samsungapps://ProductDetail/" + mPackageId);
			break;
		case 8:
			uri = Uri.parse("amzn://apps/android?p=" + mPackageId);
			break;
		default:
			uri = Uri.parse("market://details?id=" + mPackageId);
			break;
		};
		return uri;
	}
	
	// Called when a dialog button has been pressed
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which){
		case DialogInterface.BUTTON_POSITIVE:
			mAdManager.trackPageView("rateApp/yes");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, getRatingUri());
			try {
				mActivity.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			// APP_RATED is set even when no app could handle the store intent, because that
			// exception is caught just above.
			AdManager.setPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 1); // rate anyway
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			mAdManager.trackPageView("rateApp/no");
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mAdManager.trackPageView("rateApp/never");
			AdManager.setPrefValueInt(mActivity.getApplicationContext(), "APP_RATED", 1); // rate anyway
			break;
		}
	}
	

	public void showDialog() 
	{
		try
		{
			mAdManager.trackPageView("askRating");
			AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
			alertDialog.setTitle("Rate " + mAppName + "?");
			alertDialog.setMessage("Would you like to rate " + mAppName + " and possibly give some feedback?" + "\n\nBy giving us constructive feedback you help us create the best possible experience for our users.");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", this);
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "No", this);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Never", this);
			
			alertDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
