package com.talrira.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON data and the store's signature of that data.
 */
public class Purchase
{
	private String mOriginalJson;
	private String mSignature;
	private String mSku;
	String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
