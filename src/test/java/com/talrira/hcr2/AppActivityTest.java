/*
 * Robolectric tests that launch AppActivity through Start.launch before each test and then watch
 * two outputs: the calls recorded in NativeEngine.received and the Robolectric log. Every wait
 * goes through until, which idles the main looper every 10 ms until a condition holds or the time
 * runs out. The tests cover banner startup, a group-one video ad, connectivity broadcasts,
 * Facebook login with account calls, price lookup, and three purchase paths: cancelled, failing
 * verification, and verified then consumed. Calls are matched as exact strings, so their argument
 * formatting must stay as written here.
 */
package com.talrira.hcr2;

import static com.talrira.hcr2.Start.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.StandinPurchaseScreen;
import com.facebook.login.LoginManager;
import com.talrira.billing.BillingHandler;
import com.talrira.billing.util.Purchase;
import com.talrira.fsadsdk.advertising.AdManager;
import com.talrira.fssdk.account.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	/**
	 * A fresh activity for each test, built and resumed by Start.launch.
	 */
	private AppActivity mActivity;

	@Before
	public void launch() throws Exception
	{
		// Cleared before launch, not after, because launch itself makes engine calls such as
		// onFSAdSdkInitialized() that later tests wait for.
		NativeEngine.received.clear();
		mActivity = Start.launch();
	}

	/**
	 * True once the exact call string, arguments included, has been recorded, or false after 5 s.
	 */
	private boolean received(String call) throws Exception
	{
		return until(() -> NativeEngine.received.contains(call), 5000);
	}

	/**
	 * Matches a substring of any log message, so a longer line that contains text also counts.
	 */
	private static boolean logged(String text)
	{
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void startCreatesAndStartsTheSdks() throws Exception
	{
		RelativeLayout layout = mActivity.findViewById(R.id.ad_layout);
		// Up to 10 s for the ad layout to hold a first child that is visible.
		assertTrue(until(() -> layout.getChildCount() > 0 && layout.getChildAt(0).getVisibility() == View.VISIBLE, 10000));
		// the ad server's startup answer set the banner order
		assertTrue(until(() -> "admob,facebook,mopub,talrira".equals(AdManager.getPrefValueString(mActivity, "providerpriority", null)), 10000));
		assertTrue(until(() -> logged("stay logged off"), 5000));
		assertTrue(logged("omniata-client-key") && logged("activateApp"));
		// The toast count must be exactly 4; one more or one fewer fails the test.
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void videoGroupOnePlaysInTheServersOrder() throws Exception
	{
		// The video checks follow the engine's initialization notice, so they run only after the
		// ad SDK has finished starting.
		assertTrue(received("onFSAdSdkInitialized()"));
		assertTrue(mActivity.mAdManager.hasVideoCampaigns(1));
		mActivity.mAdManager.showVideoAd(1);
		assertTrue(received("onAdViewed()"));
		// Checked once, without waiting, right after the viewed notice.
		assertFalse(NativeEngine.received.contains("onAdFailed()"));
	}

	@Test
	public void connectivityChangesReachTheEngine() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the connected state can be restored and reported as true afterwards.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The broadcast makes the app re-read the active network, which is now a disconnected
		// Wi-Fi network.
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(received("onConnectivityChanged(false)"));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(received("onConnectivityChanged(true)"));
	}

	@Test
	public void noFriendRequestsReachTheEngineAndTheAccountThreadGoesOn() throws Exception
	{
		// The account thread must first settle logged off, or the login below would run against a
		// startup that has not finished.
		assertTrue(until(() -> logged("stay logged off"), 5000));
		mActivity.mAccountManager.loginToFacebook();
		ShadowActivity shadow = shadowOf(mActivity);
		// The login starts an activity for result; the test waits until Robolectric has recorded
		// it.
		assertTrue(until(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
		// An empty friends array, so there are no friend requests to report.
		Intent user = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-9").putExtra("id", "9001")
				.putExtra("name", "Eve").putExtra("email", "eve@example.com").putExtra("friends", new String[0]);
		// The result goes back under the request code of the recorded activity, as the login code
		// expects.
		shadow.callOnActivityResult(shadow.getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, user);
		assertTrue(received("onLoginSuccess(FACEBOOK, " + AccountManager.NOTIFICATION_LOGGED_IN + ")"));
		mActivity.mAccountManager.getFriendRequests();
		assertTrue(received("onReadFriendRequests()"));
		mActivity.mAccountManager.fetchPublicData(0);
		// A prefix match, because the arguments after the slot number are not fixed.
		assertTrue(until(() -> NativeEngine.received.stream().anyMatch(c -> c.startsWith("onDataRead(DATA_SLOT_TYPE_PUBLIC, 0")), 5000));
	}

	@Test
	public void setupIapsBringsPricesToTheEngine() throws Exception
	{
		// Micros are millionths of the currency unit: 990000 / 1e6 = 0.99, and 9990000 gives 9.99.
		assertTrue(received("onIapPriceUpdate(gems_small, 990000, 0.99 EUR, EUR)"));
		assertTrue(received("onIapPriceUpdate(gems_large, 9990000, 9.99 EUR, EUR)"));
	}

	@Test
	public void purchaseEndsCancelledAgainstTheUnpaidStore() throws Exception
	{
		assertTrue(received("onIapPriceUpdate(gems_small, 990000, 0.99 EUR, EUR)"));
		// Robolectric only records the intent sender that the purchase starts; it opens no screen.
		mActivity.mBillingHandler.purchase(mActivity, "gems_small");
		// Robolectric only records the store's screen: run it and hand its result back
		ShadowActivity shadow = shadowOf(mActivity);
		Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Creating the screen runs its onCreate, which sets RESULT_CANCELED and finishes, so its
		// result code and intent are ready to pass back.
		Activity screen = Robolectric.buildActivity(StandinPurchaseScreen.class, screenIntent).create().get();
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(received("onIapCancelled()"));
	}

	@Test
	public void purchaseThatFailsVerificationEndsInError() throws Exception
	{
		assertTrue(received("onIapPriceUpdate(gems_small, 990000, 0.99 EUR, EUR)"));
		// a paid-looking result whose signature is not the store's
		mActivity.mBillingHandler.purchase(mActivity, "gems_small");
		// RESPONSE_CODE 0 means OK, and own() makes the store really own gems_small; only the
		// signature does not match.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", Start.sStore.own("gems_small"))
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
		shadowOf(mActivity).callOnActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, forged);
		assertTrue(received("onIapError()"));
		assertTrue(logged("Error purchasing: IabResult: Purchase failed the signature check"));

		// an owned purchase the store cannot sign: the re-query on the store's broadcast drops it
		mActivity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// gems_small is still owned from own(), so the re-query returns it again with an empty
		// signature, and it is dropped.
		assertTrue(until(() -> logged("Owned purchase failed the signature check"), 5000));
		// Dropped before validation, so no verification failure is logged.
		assertFalse(logged("Failed to verify purchase"));

		// behind the check: the validation refuses
		NativeEngine.received.clear();
		// Calls verification directly, skipping the signature check; the validation refuses, so
		// only onIapError is expected.
		BusinessIntelligence.verifyPurchase("key", new Purchase(Start.sStore.own("gems_large"), "c2lnbmVk"), "9.99", "EUR");
		assertTrue(received("onIapError()"));
		assertFalse(NativeEngine.received.toString().contains("onIapPurchased"));
	}

	@Test
	public void verifiedPurchaseIsConsumedAndRewarded() throws Exception
	{
		// Waiting for a price means billing setup has finished before the purchase is fed in.
		assertTrue(received("onIapPriceUpdate(gems_medium, 4990000, 4.99 EUR, EUR)"));
		// behind the check: a purchase the store owns, marked verified
		BillingHandler.onIapVerifySuccess(new Purchase(Start.sStore.own("gems_medium"), ""));
		assertTrue(received("onIapPurchased(gems_medium)"));

		// one the store does not own: nothing to consume, no reward
		BillingHandler.onIapVerifySuccess(new Purchase("{\"productId\":\"gems_small\",\"purchaseToken\":\"t\"}", ""));
		assertTrue(until(() -> logged("Failed to consume: gems_small"), 5000));
		// Checked at once after the failure log, with no wait.
		assertFalse(NativeEngine.received.contains("onIapPurchased(gems_small)"));
	}
}
