package com.talrira.hcr2;

import com.talrira.billing.BillingHandler;
import com.talrira.billing.util.Purchase;
import com.talrira.fssdk.account.IAPValidationListener;

import java.util.HashMap;

/**
 * The game's BI: purchases are validated (and tracked) through the activity's BIAnalysisManager.
 */
public class BusinessIntelligence
{
	/**
	 * Answers BillingHandler.onIapVerifySuccess or onIapVerifyFailed, on the validation's thread.
	 */
	public static void verifyPurchase(String base64PublicKey, final Purchase p, String price, String currencyCode)
	{
		AppActivity.getInstance().mBIAnalysisManager.sendTrackAndValidateIapPurchase(base64PublicKey, p.getSignature(), p.getOriginalJson(),
				price, currencyCode, new HashMap<String, String>(), new IAPValidationListener()
		{
			public void onIapSuccess()
			{
				BillingHandler.onIapVerifySuccess(p);
			}

			public void onIapFailed(String message)
			{
				Log.d("hcr2 - BI", "Purchase validation failed: " + message);
				BillingHandler.onIapVerifyFailed(p);
			}
		});
	}
}
