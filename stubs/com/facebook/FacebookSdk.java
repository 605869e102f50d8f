// Stand-in for the Facebook SDK's entry point (com.facebook.FacebookSdk): the initialised flag and
// the key hash of the app's signing certificate.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

public final class FacebookSdk {
	private static boolean sInitialized;

	public static synchronized boolean isInitialized() {
		return sInitialized;
	}

	public static synchronized void sdkInitialize(Context context) {
		sInitialized = true;
	}

	/**
	 * Base64 SHA-1 of the first signing certificate, or null when the package has none.
	 */
	public static String getApplicationSignature(Context context) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}
}
