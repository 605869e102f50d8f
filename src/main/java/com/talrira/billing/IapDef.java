/*
 * Per-SKU reward plus price data filled in by inventory queries.
 */
package com.talrira.billing;

public class IapDef { // struct
	public String sku = "";
	public long priceMicros = 0;
	public String priceString = "";
	public String currencyCode = "";
	public int gemAmount = 0;
}
