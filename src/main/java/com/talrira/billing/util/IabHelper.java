/*
 * Wraps the bound billing service: startSetup binds and keeps the service only when billing is
 * supported. Each later call copies that volatile reference once, so a disconnect partway through
 * leaves the running call with the service it started with. Inventory queries and consumes each
 * run on a new thread and post their result through a main-looper Handler. A purchase is split in
 * two: launchPurchaseFlow records the request code and listener, and handleActivityResult, which
 * the host activity must call from its own activity-result callback, finishes it. dispose unbinds
 * and clears the shared service and the pending listener.
 */
package com.talrira.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3, in-app products) and checks the store's signature
 * on every purchase against the app's public key: a purchase that fails the check is never reported as
 * bought. Async work runs on its own thread; every listener is called on the main thread.
 */
public class IabHelper
{
	// response codes of the billing service
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	static final int RESPONSE_ERROR = 6;
	// the helper's own
	static final int HELPER_REMOTE_EXCEPTION = -1001;
	static final int HELPER_BAD_RESPONSE = -1002;
	static final int HELPER_VERIFICATION_FAILED = -1003;
	static final int HELPER_SEND_INTENT_FAILED = -1004;
	static final int HELPER_NOT_SET_UP = -1005;

	/**
	 * Passed as the API level to every service call, including the isBillingSupported check at
	 * setup.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every query, purchase and consume here uses this type, so subscriptions are never looked at.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Worker threads post listener calls through this handler, so the listeners run on the main
	 * looper.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ServiceConnection mServiceConn;
	/**
	 * Volatile because the connection callbacks and dispose write it while other threads may read
	 * it; each method reads it once into a local.
	 */
	private volatile IInAppBillingService mService;

	// the purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only between a started purchase screen and its handleActivityResult or dispose, so
	 * it doubles as the 'flow pending' flag.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Only the application context is kept, so the helper holds no reference to the activity
		// it was built with.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds to the billing service; the listener hears whether in-app billing can be used.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try
				{
					// A null interface counts as billing unavailable; otherwise the service is
					// asked whether API 3 in-app billing is supported for this package.
					int response = service == null ? RESPONSE_BILLING_UNAVAILABLE : service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == RESPONSE_OK ? "Setup successful" : "In-app billing is not supported");
				}
				catch (RemoteException e)
				{
					result = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing");
				}
				// The service is stored only on success, so without billing the later calls report
				// HELPER_NOT_SET_UP, and consumeAsync throws.
				if (result.isSuccess())
					mService = service;
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect, calls fail as not set up until onServiceConnected runs
				// again.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package makes the bind go to the Play Store's billing service.
		serviceIntent.setPackage("com.android.vending");
		// If the bind cannot start, the listener is told from here at once, and onServiceConnected
		// is not called.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Owned purchases only; no SKU details are fetched.
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * Queries the owned purchases and, if querySkuDetails, the details of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Copied on the caller's thread before the worker starts, so the worker never reads the
		// field.
		final IInAppBillingService service = mService;
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inv = new Inventory();
				// moreSkus is ignored unless querySkuDetails is true.
				final IabResult result = queryInventory(service, inv, querySkuDetails ? moreSkus : null);
				logDebug("Inventory query finished: " + result);
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService service, Inventory inv, List<String> skus)
	{
		if (service == null)
			return new IabResult(HELPER_NOT_SET_UP, "Billing is not set up");
		try
		{
			// Paging loop: the first request passes a null token, and it repeats while the store
			// returns a non-empty continuation token. For two pages, the call with null returns
			// token t, the call with t returns none, and the purchases of both pages end up in
			// inv.
			String continueToken = null;
			do
			{
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				// A failing page ends the query; purchases added from earlier pages stay in inv,
				// but the result is a failure.
				int response = getResponseCode(owned);
				if (response != RESPONSE_OK)
					return new IabResult(response, "Error querying owned items");

				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are read as parallel, matched by index.
				for (int i = 0; i < dataList.size(); i++)
				{
					if (verifyPurchase(dataList.get(i), signatureList.get(i)))
						inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
					else
						Log.w(TAG, "Owned purchase failed the signature check: " + dataList.get(i));
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			}
			while (!TextUtils.isEmpty(continueToken));

			// A null or empty list skips the details call entirely.
			if (skus != null && !skus.isEmpty())
			{
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				if (response != RESPONSE_OK)
					return new IabResult(response, "Error querying SKU details");
				// A malformed entry here, or a malformed purchase above, throws JSONException and
				// ends the query as HELPER_BAD_RESPONSE.
				for (String json : details.getStringArrayList("DETAILS_LIST"))
					inv.addSkuDetails(new SkuDetails(json));
			}
			return new IabResult(RESPONSE_OK, "Inventory query successful");
		}
		catch (RemoteException e)
		{
			return new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory");
		}
		catch (JSONException e)
		{
			return new IabResult(HELPER_BAD_RESPONSE, "Bad response while querying inventory: " + e.getMessage());
		}
	}

	/**
	 * Starts the store's purchase screen for result; the result, passed to handleActivityResult, ends
	 * the flow.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IInAppBillingService service = mService;
		if (service == null)
		{
			listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_SET_UP, "Billing is not set up"), null);
			return;
		}
		try
		{
			// extraData is handed to the store unchanged.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response != RESPONSE_OK)
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Set before the screen starts; handleActivityResult matches the result against these
			// two fields.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching the purchase flow for " + sku);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			// Cleared so that no later result is taken as this flow's.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(HELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent"), null);
		}
		catch (RemoteException e)
		{
			listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase"), null);
		}
	}

	/**
	 * Ends the pending purchase flow with the store's result. Returns false if the result is not the
	 * flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code alone is not enough, since mRequestCode keeps its last value (0 before
		// any flow); a pending listener must also exist.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so a flow ends once; a second result with the same code
		// returns false.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Null data counts as RESPONSE_ERROR; extras with no code count as OK (see
		// getResponseCode).
		int response = data == null ? RESPONSE_ERROR : getResponseCode(data.getExtras());
		// Cancel wins over any response code. Otherwise, a non-OK result or non-OK code fails; for
		// example, RESULT_OK with code 7 reports 7, and another result code with code 0 reports
		// RESPONSE_ERROR (6), so it is never a success.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled");
		else if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK)
			result = new IabResult(response == RESPONSE_OK ? RESPONSE_ERROR : response, "Purchase failed");
		else
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// The signature is checked before any parsing, so an unverified purchase is never
			// built and the listener gets null.
			if (!verifyPurchase(purchaseData, signature))
				result = new IabResult(HELPER_VERIFICATION_FAILED, "Purchase failed the signature check");
			else
			{
				try
				{
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(RESPONSE_OK, "Purchase successful");
				}
				catch (JSONException e)
				{
					result = new IabResult(HELPER_BAD_RESPONSE, "Bad purchase data");
				}
			}
		}
		logDebug("Purchase flow finished: " + result);
		// purchase is non-null only on success.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Throws IllegalStateException if billing is not set up.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// Unlike the other calls, a missing service throws here instead of reaching the listener.
		final IInAppBillingService service = mService;
		if (service == null)
			throw new IllegalStateException("Billing is not set up: cannot consume " + purchase.getSku());
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult r;
				try
				{
					// mToken is the purchaseToken read from the purchase JSON.
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					// The service's code becomes the result code unchanged.
					r = new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				}
				catch (RemoteException e)
				{
					r = new IabResult(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
				}
				logDebug("Consume finished: " + r);
				final IabResult result = r;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	public void dispose()
	{
		// Unbinds only if setup was started. With the fields cleared, later calls report not set
		// up, and a pending purchase's result makes handleActivityResult return false.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * True only if signature is the store's SHA1withRSA signature of purchaseData under the app's key.
	 */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		// Null or empty input fails without touching the key.
		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature))
			return false;
		try
		{
			// The key is decoded from Base64 X.509 on every call; a malformed key throws into the
			// catch, so every purchase then fails the check.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	// a missing code means OK; the store gives it as an int or a long
	private static int getResponseCode(Bundle b)
	{
		// A null bundle or a missing code counts as OK. The value is read as a Number, so Integer
		// 0 gives 0 and Long 5 gives 5.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? RESPONSE_OK : ((Number) o).intValue();
	}

	private void logDebug(String msg)
	{
		// Debug lines appear only after enableDebugLogging(true).
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
