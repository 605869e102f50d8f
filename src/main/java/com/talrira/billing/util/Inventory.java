package com.talrira.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the details of the SKUs asked for, and the owned purchases whose
 * signature checked out.
 */
public class Inventory
{
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	void addSkuDetails(SkuDetails d)
	{
		mSkuMap.put(d.mSku, d);
	}

	void addPurchase(Purchase p)
	{
		mPurchaseMap.put(p.getSku(), p);
	}
}
