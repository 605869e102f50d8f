/*
 * Static helpers that store and read string values in one private SharedPreferences file named by
 * SETTINGS_NAME. Each helper catches every exception and falls back to its default, to false, or
 * to doing nothing.
 */
package com.talrira.fsadsdk.advertising;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrira.fsadsdk.advertising.utils.AdUtils;

public class ApplicationSettings {

	static final String SETTINGS_NAME = "APP_SETTINGS";
	
	public static boolean clearSettings(Context ctx)
	{
		boolean bReturn = false;
		AdUtils.log("Clearing settings");
		try
		{
			SharedPreferences sPrefs = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.clear();
			bReturn = editor.commit();
		}
		catch(Exception e)
		{
			AdUtils.log("Could not clear application settings: " + e.getMessage());
		}
		return bReturn;
	}
	
	public static int getValueInt(Context ctx, String name, int nDefault)
	{
		int nReturn = nDefault;
		try
		{
			SharedPreferences sPrefs = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			// Values are kept as strings, so integers are parsed here. A missing key reads as ""
			// and makes parseInt throw, and so does a non-numeric value; both return nDefault. For
			// example, "1" gives 1 while "abc" gives nDefault.
			nReturn =  Integer.parseInt(sPrefs.getString(name, ""));
		}
		catch(Exception e)
		{
		}
		return nReturn;
	}
	
	public static String getValueString(Context ctx, String name, String defValue)
	{
		String str = defValue;
		try
		{
			SharedPreferences sPrefs = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			str = sPrefs.getString(name, defValue);
		}
		catch(Exception e)
		{};
		return str;
	}
	
	public static boolean hasValue(Context ctx, String name)
	{
		boolean found = false;
		try
		{
			SharedPreferences sPrefs = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			found = sPrefs.contains(name);
		}
		catch(Exception e)
		{};
		return found;
	}
	
	public static void setValue(Context ctx, String name, String value)
	{
		AdUtils.log("Settings setting value: name = " + name + " with values = " + value);
		try
		{
			SharedPreferences sharedPref = ctx.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(name, value);
			// commit writes synchronously; its boolean result is dropped here, unlike in
			// clearSettings.
			editor.commit();
		}
		catch(Exception e)
		{};
	}
	
}
