// Stands in for Google Play's billing service (bound through Robolectric): it sells the SKUs of the store
// listing in the app's settings, answers unpaid, owns only what a test's own() call makes it own, signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talrira.hcr2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandinBillingService extends IInAppBillingService.Stub
{
	private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private Context mContext;
	private List<String> mSkus;
	private int[] mPriceMicros;
	private String mCurrency;
	// sku -> purchase data of what is owned
	private Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

	public StandinBillingService(Context ctx)
	{
		mContext = ctx;
		mSkus = Arrays.asList(ctx.getResources().getStringArray(R.array.iap_skus));
		mPriceMicros = ctx.getResources().getIntArray(R.array.store_price_micros);
		mCurrency = ctx.getString(R.string.store_currency);
	}

	// the test's own call: the store owns a purchase of sku; returns its purchase data
	public synchronized String own(String sku) throws JSONException
	{
		JSONObject p = new JSONObject().put("orderId", "STANDIN." + (mOwned.size() + 1)).put("packageName", mContext.getPackageName())
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", "").put("purchaseToken", "token." + sku + "." + System.nanoTime());
		mOwned.put(sku, p);
		return p.toString();
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			int i = mSkus.indexOf(sku);
			if (i < 0)
				continue;
			NumberFormat f = NumberFormat.getCurrencyInstance(Locale.US);
			f.setCurrency(Currency.getInstance(mCurrency));
			try
			{
				details.add(new JSONObject().put("productId", sku).put("type", "inapp").put("price", f.format(mPriceMicros[i] / 1e6))
						.put("price_amount_micros", mPriceMicros[i]).put("price_currency_code", mCurrency).toString());
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	// the store's purchase screen, which the player leaves without paying
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!mSkus.contains(sku))
			return response(ITEM_UNAVAILABLE);
		if (mOwned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		Bundle b = response(OK);
		Intent screen = new Intent(mContext, StandinPurchaseScreen.class).putExtra("sku", sku);
		// The buy intent opens a local screen that always cancels, unlike Google Play, whose
		// screen lets the player pay.
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	// owned purchases, unsigned: the stand-in has no key to sign with
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = response(OK);
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject p : mOwned.values())
		{
			data.add(p.toString());
			// An empty signature, where Google Play returns data signed with the developer's key,
			// so no owned purchase here passes a signature check.
			signatures.add("");
		}
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, JSONObject> e : mOwned.entrySet())
		{
			if (e.getValue().optString("purchaseToken").equals(purchaseToken))
			{
				mOwned.remove(e.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
