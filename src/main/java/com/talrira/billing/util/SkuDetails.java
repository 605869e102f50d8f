package com.talrira.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SKU's store listing, read from the JSON the billing service gives for it.
 */
public class SkuDetails
{
	String mSku;
	private String mPrice;
	private long mPriceAmountMicros;
	private String mPriceCurrencyCode;

	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
		mPriceAmountMicros = o.getLong("price_amount_micros");
		mPriceCurrencyCode = o.getString("price_currency_code");
	}

	// formatted for display, with the currency sign
	public String getPrice()
	{
		return mPrice;
	}

	public long getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}
}
