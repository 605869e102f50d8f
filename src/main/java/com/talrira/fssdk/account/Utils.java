/*
 * Provides a private settings store for the account code, plus hex and SHA-256 helpers. Every
 * value is saved as a string in the ACCOUNT_SETTINGS preferences file. Readers fall back to the
 * caller's default on any failure, and writers catch their own errors from the store.
 */
package com.talrira.fssdk.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
 
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For example, -1 becomes v =
	 * 255 and "FF", and 10 becomes "0A"; an empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		char hexChars[] = new char[bytes.length * 2];
		
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
    
		return new String(hexChars);
	}
	
	public static boolean clearSettings(Context c) {
		boolean result = false;

		AccountManager.log("Clearing settings");

		try {
			final SharedPreferences sharedPrefs =
				c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			// Returns commit()'s result, or false if getting or clearing the store threw.
			result = sharedPrefs.edit().clear().commit();
		} catch (Exception e) {
			AccountManager.log("Could not clear application settings: "
								   + e.getMessage());
		}

		return result;
	}
	
	public static int getValueInt(Context c, String name, int defaultValue) {
		int result = defaultValue;
		try {
			final SharedPreferences sharedPrefs =
				c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			// Ints are stored as strings, so a missing key reads as "", fails to parse and returns
			// defaultValue; a stored "1" returns 1.
			result = Integer.parseInt(sharedPrefs.getString(name, ""));
		}  
		catch (Exception e) {
		}
		
		return result;
	}
	
	// Get value from shared preferences settings
	public static String getValueString(Context c, String name, String defaultValue) {
		String result = defaultValue;
		try {
			final SharedPreferences sharedPrefs =
				c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			result = sharedPrefs.getString(name, defaultValue);			
		}  
		catch (Exception e) {
		}
		
		return result;
	}
	
	public static boolean hasValue(Context context, String name) {
		
		boolean result = false;
		try {
			final SharedPreferences sharedPrefs =
				context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			result = sharedPrefs.contains(name);
		}
		catch (Exception e) {
		}
		
		return result;
	}
	
	// Set value to shared preferences settings
	public static void setValue(Context c, String name, String value) {
		
		AccountManager.log("Settings setting value: name = " + name);

		try {
			final SharedPreferences sharedPrefs =
				c.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString(name, value);
			// commit() writes synchronously, so the value is stored before the method returns; its
			// boolean result is ignored.
			editor.commit();
		}  catch (Exception e) {
		}
	}
	
	// Returns a SHA256 HASH or NULL if failed
	public static String sha256Hash(String data) {
		String result = null;
		
		MessageDigest md;
		try {
			
			md = MessageDigest.getInstance("SHA-256");
			
			byte[] byteData = data.getBytes("UTF-8");
			
			md.update(byteData, 0, byteData.length);
			
			byte[] digest = md.digest();
			
			// The 32 digest bytes give 64 hex digits, lowercased here. A null data argument
			// throws, since only the algorithm and encoding exceptions are caught.
			result = bytesToHex(digest).toLowerCase(Locale.ENGLISH);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private static final String SETTINGS_NAME = "ACCOUNT_SETTINGS";
}
