// Stands in for Google Play's purchase screen: the player leaves it without paying.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

public class StandinPurchaseScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
