/*
 * Drives BIAnalysisManager, set up with AppsFlyer and Facebook, and checks what reaches each SDK
 * by searching Robolectric's captured log lines under the tags "AppsFlyerLib" and
 * "AppEventsLogger". Events go through the manager's event thread, so every test first waits for a
 * known log line rather than asserting straight after the calls. The purchase validation test
 * collects the listener's answer in a blocking queue, so the test thread can wait for a callback
 * made on another thread.
 */
package com.talrira.fssdk.BIAnalysis;

import static org.junit.Assert.*;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.talrira.fssdk.account.IAPValidationListener;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BIAnalysisManagerTest {

	private BIAnalysisManager mManager;

	@Before
	public void startManager() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The conversion listener is empty; these tests only look at the logs.
		mManager = new BIAnalysisManager(activity).withAppsflyer("dev-key", new AppsFlyerConversionListener() { }).withFacebook();
		// Waits until an event has gone through the event thread.
		for (int i = 0; i < 500 && !logged("AppsFlyerLib", "setCustomerUserId player-1"); i++) {
			// The call is repeated each round until its log line appears, for up to 500 rounds of
			// 10 ms, about five seconds.
			mManager.setPlayerID("player-1");
			Thread.sleep(10);
		}
		assertTrue(logged("AppsFlyerLib", "setCustomerUserId player-1"));
	}

	@Test
	public void eventsReachFacebookAndAppsFlyer() throws Exception {
		mManager.sendBannerShownEvent("admob");
		mManager.sendCoinsUsedEvent(250);
		mManager.sendIAPEvent(2.5f, "USD");
		mManager.sendVehicleUpgradedEvent("jeep", 3);
		mManager.sendTutorialCompletedEvent();
		// Only the tutorial event, sent last, is waited for. The assertions below assume the
		// earlier events were logged by the time it appears.
		for (int i = 0; i < 500 && !logged("AppsFlyerLib", "af_tutorial_completion"); i++) {
			Thread.sleep(10);
		}
		assertTrue(logged("AppEventsLogger", "activateApp"));
		// The same event reaches each SDK in its own form: Facebook gets a Bundle keyed
		// "provider", while AppsFlyer gets a map keyed "af_param_1".
		assertTrue(logged("AppEventsLogger", "EVENT_NAME_BANNER_SHOWN Bundle[{provider=admob}]"));
		assertTrue(logged("AppsFlyerLib", "EVENT_NAME_BANNER_SHOWN {af_param_1=admob}"));
		assertTrue(logged("AppEventsLogger", "EVENT_NAME_COINS_USED 250.0"));
		assertTrue(logged("AppsFlyerLib", "EVENT_NAME_COINS_USED {af_param_1=250}"));
		assertTrue(logged("AppEventsLogger", "purchase 2.5 USD"));
		assertTrue(logged("AppsFlyerLib", "af_revenue=2.5"));
		assertTrue(logged("AppsFlyerLib", "af_currency=USD"));
		assertTrue(logged("AppEventsLogger", "EVENT_NAME_VEHICLE_UPGRADE"));
		assertTrue(logged("AppsFlyerLib", "af_param_2=3"));
		assertTrue(logged("AppEventsLogger", "fb_mobile_tutorial_completion"));
	}

	@Test
	public void trackAndValidateAnswersWithTheValidationsRefusal() throws Exception {
		final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		mManager.sendTrackAndValidateIapPurchase("public-key", "signature", "{\"productId\":\"gems\"}", "0.99", "EUR",
				new HashMap<String, String>(), new IAPValidationListener() {
					public void onIapSuccess() {
						answers.add("success");
					}

					public void onIapFailed(String message) {
						answers.add("failed " + message);
					}
				});
		// poll gives null after five seconds without an answer, so a missing callback fails here
		// as a mismatch against null.
		assertEquals("failed No validation service", answers.poll(5, TimeUnit.SECONDS));
		assertTrue(logged("AppEventsLogger", "purchase 0.9"));
		assertTrue(logged("AppsFlyerLib", "validateAndTrackInAppPurchase"));
	}

	/**
	 * This is a substring match against every message logged under the tag so far, so a text can
	 * match any part of a longer message.
	 */
	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
