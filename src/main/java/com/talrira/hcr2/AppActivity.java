/*
 * Sets up the game's activity. onCreate builds the ad manager with its banner, interstitial and
 * video providers and its listeners, and starts it. It then creates the account, BI, analytics and
 * billing objects and calls Message.Start. The activity is the listener for the ad SDK and the
 * accounts, and almost every callback only forwards its name and arguments to NativeEngine.call.
 * The static billing methods do the same for the billing code. The instance is kept in a static so
 * that static code such as BusinessIntelligence can reach the managers, and the lifecycle
 * callbacks are passed on to the ad manager, the account manager and the billing handler.
 */
package com.talrira.hcr2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.talrira.billing.BillingHandler;
import com.talrira.fsadsdk.VersionListener;
import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fsadsdk.advertising.IFSAdSdkListener;
import com.talrira.fsadsdk.advertising.NetworkListener;
import com.talrira.fsadsdk.advertising.analytics.AnalyticsProviderFactory;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;
import com.talrira.fsadsdk.statistics.AnalyticsManager;
import com.talrira.fssdk.BIAnalysis.BIAnalysisManager;
import com.talrira.fssdk.account.AccountListener;
import com.talrira.fssdk.account.AccountManager;
import com.talrira.fssdk.account.UniqueID;

/**
 * The game's activity: it starts the SDKs and billing, and passes their callbacks on to the native
 * engine.
 */
public class AppActivity extends Activity implements IFSAdSdkListener, InterstitialListener, IVideoAdListener, VersionListener,
		NetworkListener, AccountListener, AppsFlyerConversionListener
{
	/**
	 * Set only in onCreate and not cleared here, so getInstance returns null before the first
	 * onCreate. BusinessIntelligence.verifyPurchase reads mBIAnalysisManager through it, so a
	 * purchase check needs onCreate to have run.
	 */
	private static AppActivity sInstance;
	private Handler mHandler;
	AdManager mAdManager;
	AccountManager mAccountManager;
	AnalyticsManager mAnalyticsManager;
	/**
	 * Package-private, like the other manager fields, so BusinessIntelligence can use it through
	 * getInstance to validate and track purchases.
	 */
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
		// Bound to the main looper, so work that callers post through getHandler runs on the UI
		// thread whatever thread posts it.
		mHandler = new Handler(Looper.getMainLooper());
		setContentView(R.layout.main);

		// no link listener: the ad SDK opens the links of its own ads
		mAdManager = new AdManager(this, findViewById(R.id.ad_layout), null, this)
				.withBaseServerAddress(getString(R.string.ad_server))
				.addAdProviderAdmob(getString(R.string.admob_banner_id))
				.addAdProviderFacebook(getString(R.string.facebook_banner_id))
				.addAdProviderTalriRa(null)
				.addAdProviderInMobi(getString(R.string.inmobi_account_id), getString(R.string.inmobi_banner_id))
				.addAdProviderInneractive(getString(R.string.inneractive_banner_id))
				.addAdProviderMillenial(getString(R.string.millennial_banner_id))
				.addAdProviderMoPub(getString(R.string.mopub_banner_id), "")
				.addAdProviderSmaato(getString(R.string.smaato_publisher_id), getString(R.string.smaato_banner_id), getString(R.string.smaato_iab_banner_id))
				.addInterstitialProviderAdMob(getString(R.string.admob_interstitial_id), this)
				.addInterstitialProviderChartboost(getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature), this)
				.addInterstitialProviderFacebook(getString(R.string.facebook_interstitial_id), this)
				.addInterstitialProviderInMobi(getString(R.string.inmobi_interstitial_id), this)
				.addInterstitialProviderInneractive(getString(R.string.inneractive_interstitial_id), this)
				.addInterstitialProviderLeadBolt(getString(R.string.leadbolt_section_id), this)
				.addInterstitialProviderMillennial(getString(R.string.millennial_interstitial_id), this)
				.addInterstitialProviderMoPub(getString(R.string.mopub_interstitial_id), "", this)
				.addInterstitialProviderSmaato(getString(R.string.smaato_publisher_id), getString(R.string.smaato_interstitial_id), this)
				.enableVideoAds(this)
				.addVideoAdProviderAdColony(getString(R.string.adcolony_client_options), getString(R.string.adcolony_app_id), getString(R.string.adcolony_zone_id), 0)
				.addVideoAdProviderChartboost(getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature), 0)
				.addVideoAdProviderNativeX(getString(R.string.nativex_app_id), 0)
				.addVideoAdProviderSupersonic(getString(R.string.supersonic_app_key), 0)
				.addVideoAdProviderUnity(getString(R.string.unity_game_id), 0)
				.addVideoAdProviderVungle(getString(R.string.vungle_app_id), 0)
				.addVideoAdProviderChartboost(getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature), 1)
				.addVideoAdProviderNativeX(getString(R.string.nativex_app_id), 1)
				.addVideoAdProviderAdColony(getString(R.string.adcolony_client_options), getString(R.string.adcolony_app_id), getString(R.string.adcolony_zone_id), 1)
				.withAnalyticsProvider(AnalyticsProviderFactory.GOOGLE_ANALYTICS_PROVIDER, getString(R.string.analytics_id))
				.withVersionListener(this)
				.withNetworkListener(this)
				.withLogging();
		// manage() comes before start(), the same order the SDK tests use; banners are not asked
		// for here but only once onFSAdSdkInitialized arrives.
		mAdManager.manage();
		mAdManager.start();

		// The activity is passed as the account listener, so login, cloud data and friend-request
		// results come back through the methods at the end of this class.
		mAccountManager = new AccountManager(this, getString(R.string.account_api_key), getString(R.string.account_app_id),
				getString(R.string.google_client_id), getString(R.string.account_server), this);
		mBIAnalysisManager = new BIAnalysisManager(this).withAppsflyer(getString(R.string.appsflyer_dev_key), this).withFacebook();
		// The analytics user id is the device GUID from UniqueID, so the same player id is sent on
		// every start, also after the account settings are cleared.
		mAnalyticsManager = new AnalyticsManager(this, AnalyticsManager.eAnalyticsProvider.ANALYTICS_PROVIDER_OMNIATA, UniqueID.id(this),
				getString(R.string.omniata_client_key), getString(R.string.omniata_server_key));

		mBillingHandler = new BillingHandler(this);
		// The SKUs and the reward amounts come from two resource arrays and are handed over side
		// by side.
		BillingHandler.setupIaps(getResources().getStringArray(R.array.iap_skus), getResources().getIntArray(R.array.iap_rewards));

		// Its test shows Start putting up four toasts on the context it is given.
		JZTV.Message.Start(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The ad manager is paused after the activity's own pause and resumed in onResume, where
		// it is given the activity again.
		mAdManager.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// In the SDK tests a resume after a pause starts the analytics session again and posts the
		// banner statistics to the server.
		mAdManager.onResume(this);
	}

	@Override
	protected void onDestroy()
	{
		// The ad manager and the billing handler are torn down before the activity's own onDestroy
		// runs.
		mAdManager.onDestroy();
		mBillingHandler.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both the account manager and the billing helper; neither call is
		// chosen by request code here.
		mAccountManager.onActivityResult(requestCode, resultCode, data);
		mBillingHandler.getHelper().handleActivityResult(requestCode, resultCode, data);
	}

	// billing, to the engine
	public static void onIapPriceUpdate(String sku, long priceMicros, String priceWithCurrency, String currencyCode)
	{
		// Static so billing code can call it without holding the activity; the price arrives both
		// in micro-units and as a formatted string, with its currency code.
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

	// the ad SDK's listeners, to the engine; banners show once the SDK is up (a showAds() before is dropped)
	public void onFSAdSdkInitialized()
	{
		NativeEngine.call("onFSAdSdkInitialized");
		mAdManager.showAds();
	}

	public void onInterstitialLoaded()
	{
		NativeEngine.call("onInterstitialLoaded");
	}

	public void onInterstitialShow()
	{
		NativeEngine.call("onInterstitialShow");
	}

	public void onInterstitialDismiss()
	{
		NativeEngine.call("onInterstitialDismiss");
	}

	public void onInterstitialInteract()
	{
		NativeEngine.call("onInterstitialInteract");
	}

	public void onInterstitialFailed()
	{
		NativeEngine.call("onInterstitialFailed");
	}

	public void onAdViewed()
	{
		NativeEngine.call("onAdViewed");
	}

	public void onAdFailed()
	{
		NativeEngine.call("onAdFailed");
	}

	public void onAdCancelled()
	{
		NativeEngine.call("onAdCancelled");
	}

	public void onVersionExpired(int currentVersion, int minimumRequiredVersion)
	{
		// In the SDK test, a current version of 0 against a minimum of 2 and a latest of 3 brings
		// this callback and then onNewVersionAvailable.
		NativeEngine.call("onVersionExpired", currentVersion, minimumRequiredVersion);
	}

	public void onNewVersionAvailable(int currentVersion, int latestVersion)
	{
		NativeEngine.call("onNewVersionAvailable", currentVersion, latestVersion);
	}

	public void onConnectivityChanged(boolean connected)
	{
		NativeEngine.call("onConnectivityChanged", connected);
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
		// A null list is sent as an empty array, so the engine never receives null here.
		NativeEngine.call("onReadFriendRequests", (Object[]) (names != null ? names : new String[0]));
	}

	public void onEvent(AccountManager.AccountEvent evt)
	{
		NativeEngine.call("onEvent", evt);
	}
}
