package com.talrira.hcr2;

/**
 * The game's logger, on the Android log.
 */
public class Log
{
	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		android.util.Log.i(tag, msg);
	}
}
