/*
 * Runs in-app purchases through a shared IabHelper. setupIaps records each SKU with its reward,
 * starts billing setup, then registers a purchases-updated receiver and queries inventory for
 * prices and owned items. Owned or newly bought purchases go to
 * BusinessIntelligence.verifyPurchase, whose outcome comes back through onIapVerifySuccess or
 * onIapVerifyFailed. A verified purchase is consumed, and a successful consume reports the SKU to
 * AppActivity. All state is static, so the constructor must run before setupIaps or purchase, and
 * after destroy nulls the helper the listeners return early.
 */
package com.talrira.billing;

import android.content.Context;
import android.content.IntentFilter;

import com.talrira.billing.util.IabBroadcastReceiver;
import com.talrira.billing.util.IabHelper;
import com.talrira.billing.util.IabResult;
import com.talrira.billing.util.Inventory;
import com.talrira.billing.util.Purchase;
import com.talrira.billing.util.SkuDetails;
import com.talrira.hcr2.AppActivity;
import com.talrira.hcr2.BusinessIntelligence;
import com.talrira.hcr2.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHandler
{
	private final static String TAG = "hcr2 - Billing";
	/**
	 * Handed both to the IabHelper constructor and to every verifyPurchase call.
	 */
	private static String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoz9i8hCjH8lO0HMGUthHiegEafTd8Zj2ueGYIlwzRYrym2j48q4zbkSPW0fYacEwI7RhTmDrONrH1Kv4aPS/7N3cK8U76fN6QrFT6rXoLwmAN0es8iZqB7c2r1qIOPWJDIKpv7kQ6HUZINLPcvAy/dFK8btFJOaMU6GRBS4g0eL2rH7voq44saWKOJ8QCd2MDSz/CzdNwpmkyA4VcBZY0YoueQbhYj9QSj474U1Mm1vMMUgtaj44TdIZUxd8pDIQUuA+0hM8wJSXoZZ4Iqaj7qRkgUle2olWTqDfWD6HE1XzlpDnUPuRl95vIqXd/hcIEMpko6vjvJ3lE3SnYj9LOwIDAQAB";
	
	private static IabHelper mHelper =null;
	/**
	 * Request code given to launchPurchaseFlow.
	 */
	private static final int PURCHASE_REQUEST = 20020;
	/**
	 * Keyed by SKU and filled only by setupIaps, so only these SKUs are queried, priced, verified
	 * and consumed; a repeated SKU overwrites the earlier entry.
	 */
	private static Map<String, IapDef> mIaps = new HashMap<String, IapDef>();
	/**
	 * Needed to register the broadcast receiver after setup and to unregister it in destroy.
	 */
	private static Context mContext =null;
	
	/**
	 * Sets the shared context and helper that every static method uses, so it must run before
	 * setupIaps.
	 */
	public BillingHandler(Context ctx)
	{
		mContext = ctx;
		mHelper = new IabHelper(ctx, base64EncodedPublicKey);
		
		// verbose debug info in logs?
		mHelper.enableDebugLogging(false);
	}
		
	public static void setupIaps(String[] skuList, int[] rewards)
	{
		try
		{
			for(int i=0;i<skuList.length;i++)
			{
				// SKUs and rewards are paired by index, and a SKU with no reward at its index is
				// skipped: three SKUs with two rewards registers only the first two.
				if(rewards.length > i)
				{
					Log.d(TAG,"Adding iap: "+skuList[i]+" with reward: " + rewards[i]);
					IapDef iap = new IapDef();
					iap.sku = skuList[i];
					iap.gemAmount = rewards[i];
					mIaps.put(skuList[i], iap);
				}
			}

			Log.d(TAG, "Starting IAP setup");
			// Setup is asynchronous, so the receiver and the first inventory query happen only
			// inside this callback, and only on success.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					try
					{
						if (!result.isSuccess())
							Log.e(TAG, "Problem setting up in-app billing: " + result);
						else if(mHelper != null)
						{
							// Re-queries inventory whenever purchases change outside the app, so
							// those purchases also reach verification.
							mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener()
							{
								public void receivedBroadcast()
								{
									Log.d(TAG, "Broadcast received: Inventory items have changed. Querying inventory.");
									mHelper.queryInventoryAsync(mGotInventoryListener);
								}
							});
							
							IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
							if(mContext != null)
								mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);

							Log.d(TAG, "Setup successful. Querying inventory.");
							List<String> additionalSkuList = new ArrayList<String>();
							additionalSkuList.addAll(mIaps.keySet());
							// Passing true with the registered SKUs asks for their details, which
							// the inventory listener needs to report prices.
							mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Created only after a successful setup; destroy unregisters it only if it was set.
	 */
	static IabBroadcastReceiver mBroadcastReceiver = null;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			try
			{
				// A null helper means destroy has already run, so late results are dropped.
				if (mHelper == null)
					return;

				if (result.isFailure())
				{
					Log.d(TAG,"Failed to query IAP inventory: " + result);
				}
				else
				{
					for (String sku : mIaps.keySet())
					{
						if (inventory.hasDetails(sku))
						{
							SkuDetails d = inventory.getSkuDetails(sku);

							// replace all chars we don't want to have part of the value string
							// we are left with a string probably only consisting of: 1234567890.,
							String priceString = d.getPrice().replaceAll("[^0-9.,]", "");
							
							// the reported string also carries the iso-code after the value
							String priceWithCurrency = priceString + " " + d.getPriceCurrencyCode();
							
							AppActivity.onIapPriceUpdate(sku,
									d.getPriceAmountMicros(),
									priceWithCurrency,
									d.getPriceCurrencyCode()
							);
							
							// also store these info locally for transaction tracking
							mIaps.get(sku).priceMicros = d.getPriceAmountMicros();
							mIaps.get(sku).currencyCode = d.getPriceCurrencyCode();
							// Commas become dots for the string later passed to verifyPurchase, so
							// "1,99" is stored as "1.99".
							mIaps.get(sku).priceString = priceString.replaceAll(",", "."); 
							Log.d(TAG,
									"IapDef: " +
									sku + ", " +
									d.getPriceAmountMicros() + ", " +
									d.getPriceCurrencyCode() + ", " +
									mIaps.get(sku).priceString
							);
						}

						// Every registered SKU that is still owned is sent to verification on each
						// query, so a purchase left unconsumed earlier is picked up again.
						Purchase p = inventory.getPurchase(sku);
						if (p != null)
						{
							startVerifyDeveloperPayload(p);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			try
			{
				Log.d(TAG,"Purchase finished: " + result + ", purchase: " + purchase);
				if (mHelper == null)
					return;

				// Cancellation is tested first so a cancel reaches onIapCancelled and not the
				// error path.
				if (result.isCancel())
				{
					Log.i(TAG,"User cancelled purchase: " + result);
					AppActivity.onIapCancelled();
				}
				else if (result.isFailure())
				{
					Log.e(TAG,"Error purchasing: " + result);
					AppActivity.onIapError();
				}
				else
				{
					startVerifyDeveloperPayload(purchase);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Until an inventory query succeeds, the price and currency passed on are empty strings. A SKU
	 * that was never registered gives a null IapDef, and the exception is caught and printed, so
	 * no verification result follows.
	 */
	static void startVerifyDeveloperPayload(Purchase p)
	{	
		try
		{
			IapDef d = mIaps.get(p.getSku());
			
			BusinessIntelligence.verifyPurchase(base64EncodedPublicKey, p, d.priceString, d.currencyCode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			try
			{
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
				if (mHelper == null)
					return;
				
				final String sku = purchase.getSku();

				// Only a successful consume of a registered SKU credits the purchase through
				// onIapPurchased.
				if (result.isSuccess())
				{
					if(mIaps.containsKey(sku))
					{
						Log.d(TAG, "Consume success: " + sku);
						AppActivity.onIapPurchased(sku);
					}
					else
					{
						Log.d(TAG, "Internal error: SKU not found");
					}
				}
				else
				{
					Log.d(TAG, "Failed to consume: " + sku);
					Log.e(TAG, result.getMessage());
				}
				
				Log.d(TAG, "End consumption flow");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Called with the outcome of verifyPurchase; the purchase is neither consumed nor credited.
	 */
	public static void onIapVerifyFailed(Purchase p)
	{
		Log.d(TAG,"Failed to verify purchase: " + p.getSku());
		AppActivity.onIapError();
	}
	
	public static void onIapVerifySuccess(final Purchase p)
	{	
		Log.d(TAG,"Purchase verified: " + p.getSku());
		// Posting to AppActivity's handler starts consumption on that handler's thread instead of
		// the verifying caller's.
		AppActivity.getInstance().getHandler().post(new Runnable()
		{
			public void run()
			{
				try
				{
					Log.d(TAG, "Finding sku: "+p.getSku());
					// The loop only checks that the SKU is registered; an unregistered SKU is
					// neither consumed nor reported.
					for (String sku : mIaps.keySet())
					{
						if (p.getSku().equals(sku))
						{
							try
							{
								Log.d(TAG, "Consuming: "+sku);
								// If consumeAsync throws IllegalStateException, no other key can
								// match, so the purchase stays owned until a later inventory query
								// sends it to verification again.
								mHelper.consumeAsync(p, mConsumeFinishedListener);
								return;
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public void purchase(AppActivity act, String sku)
	{
		Log.d(TAG, "Launching purchase flow for: " + sku);
		// The developer payload is an empty string.
		mHelper.launchPurchaseFlow(act, sku, PURCHASE_REQUEST, mPurchaseFinishedListener, "");
	}
	
	/**
	 * Nulling the helper after dispose makes any pending listener callbacks return early.
	 */
	public void destroy()
	{
		if(mBroadcastReceiver != null && mContext != null)
			mContext.unregisterReceiver(mBroadcastReceiver);
		
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	/**
	 * Returns null once destroy has run.
	 */
	public IabHelper getHelper()
	{
		return mHelper;
	}
}
