package com.talrira.hcr2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.talrira.billing.BillingHandler;
import com.talrira.fssdk.BIAnalysis.BIAnalysisManager;
import com.talrira.fssdk.account.AccountListener;
import com.talrira.fssdk.account.AccountManager;

/**
 * The game's activity: it starts the SDKs and billing, and passes their callbacks on to the native
 * engine.
 */
public class AppActivity extends Activity implements AccountListener, AppsFlyerConversionListener
{
	private static AppActivity sInstance;
	private Handler mHandler;
	AccountManager mAccountManager;
	BIAnalysisManager mBIAnalysisManager;
	BillingHandler mBillingHandler;

	public static AppActivity getInstance()
	{
		return sInstance;
	}

	public Handler getHandler()
	{
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sInstance = this;
		mHandler = new Handler(Looper.getMainLooper());
		setContentView(R.layout.main);

		mAccountManager = new AccountManager(this, getString(R.string.account_api_key), getString(R.string.account_app_id),
				getString(R.string.google_client_id), getString(R.string.account_server), this);
		mBIAnalysisManager = new BIAnalysisManager(this).withAppsflyer(getString(R.string.appsflyer_dev_key), this).withFacebook();

		mBillingHandler = new BillingHandler(this);
		BillingHandler.setupIaps(getResources().getStringArray(R.array.iap_skus), getResources().getIntArray(R.array.iap_rewards));

		JZTV.Message.Start(this);
	}

	@Override
	protected void onDestroy()
	{
		mBillingHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mAccountManager.onActivityResult(requestCode, resultCode, data);
		mBillingHandler.getHelper().handleActivityResult(requestCode, resultCode, data);
	}

	// billing, to the engine
	public static void onIapPriceUpdate(String sku, long priceMicros, String priceWithCurrency, String currencyCode)
	{
		NativeEngine.call("onIapPriceUpdate", sku, priceMicros, priceWithCurrency, currencyCode);
	}

	public static void onIapCancelled()
	{
		NativeEngine.call("onIapCancelled");
	}

	public static void onIapError()
	{
		NativeEngine.call("onIapError");
	}

	public static void onIapPurchased(String sku)
	{
		NativeEngine.call("onIapPurchased", sku);
	}

	// AccountListener, to the engine
	public void onLoginSuccess(AccountManager.AccountID id, int mode)
	{
		NativeEngine.call("onLoginSuccess", id, mode);
	}

	public void onLoginCancelled(AccountManager.AccountID id)
	{
		NativeEngine.call("onLoginCancelled", id);
	}

	public void onLoginError(AccountManager.AccountID id, int errorCode)
	{
		NativeEngine.call("onLoginError", id, errorCode);
	}

	public void onLogout(AccountManager.AccountID id)
	{
		NativeEngine.call("onLogout", id);
	}

	public void onDataRead(AccountManager.DataSlotType type, int id, String name, String data)
	{
		NativeEngine.call("onDataRead", type, id, name, data);
	}

	public void onDataWrite(boolean result)
	{
		NativeEngine.call("onDataWrite", result);
	}

	public void onReadFriendRequests(String[] names)
	{
		NativeEngine.call("onReadFriendRequests", (Object[]) names);
	}

	public void onEvent(AccountManager.AccountEvent evt)
	{
		NativeEngine.call("onEvent", evt);
	}
}
