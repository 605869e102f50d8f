/*
 * Drives AdManager and its providers on Robolectric against a local AdServer that answers from a
 * JSON data file and records every request it gets. Each test builds the manager on a fresh
 * activity whose content is one RelativeLayout and starts it with manage(). It then polls the main
 * looper until banners show, callbacks reach mEvents, log lines appear or the server has seen a
 * request. passTime moves the clock for the SDK's timed work after the ad thread has caught up.
 * setUp and tearDown reset the SDK's statics, the ad libraries' noFill switches and the disabled
 * flags, because these outlive a test. The dataFileWith helpers write edited copies of the data
 * file for tests that need other server answers.
 */
package com.talrira.fsadsdk.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrira.fsadsdk.VersionListener;
import com.talrira.fsadsdk.advertising.analytics.AnalyticsProviderFactory;
import com.talrira.fsadsdk.advertising.providers.AdProvider;
import com.talrira.fsadsdk.advertising.providers.AdProviderAdmob;
import com.talrira.fsadsdk.advertising.providers.AdProviderAmazon;
import com.talrira.fsadsdk.advertising.providers.AdProviderMoPub;
import com.talrira.fsadsdk.advertising.providers.AdProviderTalrira;
import com.talrira.fsadsdk.advertising.providers.Interstitials.InterstitialListener;
import com.talrira.fsadsdk.advertising.video.IVideoAdListener;
import com.talrira.fsadsdk.advertising.video.providers.UnityVideoAds;
import com.talrira.fsadsdk.statistics.AnalyticsManager;
import com.talrira.fsadsdk.statistics.Appsflyer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.chartboost.sdk.Chartboost;
import com.mopub.mobileads.MoPubView;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
	/**
	 * The path is read relative to the working folder; the dataFileWith helpers start from this
	 * file and write edited copies to temporary files.
	 */
	private static final String DATA_FILE = "stubs/standin/ad-server.json";
	private AdServer mServer;
	private Activity mActivity;
	private RelativeLayout mLayout;
	/**
	 * Synchronized because listeners add to it from SDK threads or the main looper while the test
	 * thread polls it; tests compare its toString, so the order of entries matters.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The interstitial and video listeners both record a failure as plain "failed", so a test that
	 * uses both cannot tell which one failed.
	 */
	private final InterstitialListener mInterstitialListener = new InterstitialListener() {
		@Override
		public void onInterstitialLoaded() { mEvents.add("loaded"); }
		@Override
		public void onInterstitialShow() { mEvents.add("show"); }
		@Override
		public void onInterstitialDismiss() { mEvents.add("dismiss"); }
		@Override
		public void onInterstitialInteract() { mEvents.add("interact"); }
		@Override
		public void onInterstitialFailed() { mEvents.add("failed"); }
	};
	private final IVideoAdListener mVideoListener = new IVideoAdListener() {
		@Override
		public void onAdViewed() { mEvents.add("viewed"); }
		@Override
		public void onAdFailed() { mEvents.add("failed"); }
		@Override
		public void onAdCancelled() { mEvents.add("cancelled"); }
	};

	@Before
	public void setUp() throws Exception {
		// The SDK keeps its state in statics, which outlive a test: start each one afresh.
		setStatic(AdManager.class, "mAdManagerState", AdManager.AdManagerState.NOT_INITIALIZED);
		setStatic(HtmlCrossPromotionDialog.class, "mPopupWindow", null);
		setStatic(EulaWindow.class, "mPopupWindow", null);
		setStatic(EulaWindow.class, "mWebView", null);
		setStatic(DebugWindow.class, "mPopupWindow", null);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mLayout = new RelativeLayout(mActivity);
		mActivity.setContentView(mLayout);
		// A focused view is needed for EulaWindow.show; the EULA test without focus clears this,
		// and show then returns false.
		shadowOf(mActivity).setCurrentFocus(mLayout);
	}

	@After
	public void tearDown() throws Exception {
		// mHandler runs on a looper of its own, which passTime waits on from the test thread;
		// quitting it stops that looper before the next test starts.
		Handler handler = (Handler) getStatic(AdManager.class, "mHandler");
		if (handler != null)
			handler.getLooper().quit();
		if (mServer != null)
			mServer.stop();
		// The ad library classes here read static noFill switches, which tests turn on to make a
		// provider fail, so each one is turned off again here.
		AdRequest.noFill = false;
		com.facebook.ads.AdView.noFill = false;
		MoPubView.noFill = false;
		Chartboost.noFill = false;
		// A startup answer with omniata_enabled or appsflyer_enabled set to 0 turns these static
		// flags on, so they are cleared for the tests that follow.
		setStatic(AnalyticsManager.class, "mDisabled", false);
		setStatic(Appsflyer.class, "mDisabled", false);
	}

	// -- helpers --

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// Private statics are reached by reflection, and the null target is accepted because the
		// field is static.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object getStatic(Class<?> c, String name) {
		// Checked reflection errors become an AssertionError, so this helper can be called inside
		// BooleanSupplier lambdas, which may not throw them.
		try {
			Field field = c.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and lets the SDK's threads and the server work, for up to 10 s. */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of about 10 ms each, which gives a condition roughly 10 s; the main
		// looper is idled every round so that the UI work the SDK posts is done.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more and returned, so the caller asserts on it and a
		// timeout fails the test at that point.
		return condition.getAsBoolean();
	}

	/** Moves the clock on once the ad thread has handled what it was sent, so its delayed messages are due. */
	private static void passTime(Duration duration) throws InterruptedException {
		CountDownLatch handled = new CountDownLatch(1);
		((Handler) getStatic(AdManager.class, "mHandler")).post(handled::countDown);
		// The ad thread handles messages in order, so once this task runs, everything sent before
		// it has been handled; a stuck thread fails the assertion after 10 s.
		assertTrue(handled.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Lets the SDK work for a moment, for what must not happen. */
	private static void settle() throws InterruptedException {
		// About half a second of idling, used before asserting that something did not happen.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Like waitFor, but leaves what is posted to the main looper waiting. */
	private static boolean waitOffMain(BooleanSupplier condition) throws InterruptedException {
		// The same 10 s bound as waitFor, but the main looper is never idled here.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	private AdManager adManager(String dataFile) throws Exception {
		// Kept in mServer so that tearDown stops it and requested() can read what it was sent.
		mServer = new AdServer(0, dataFile);
		mServer.start();
		// A null link listener and a null fourth argument are passed; only the base address is
		// set, and it points at the local server.
		return new AdManager(mActivity, mLayout, null, null).withBaseServerAddress(mServer.getBaseAddress());
	}

	/** Starts it as a game does, once the startup answer is in. */
	private static AdManager manage(AdManager adManager, boolean showAds) throws Exception {
		adManager.manage();
		// The same order the game's activity uses: manage, then start.
		adManager.start();
		// The flag is set even when the startup request fails:
		// failedStartupKeepsTheStoredPriorities gets past this wait with a data file that does not
		// exist.
		assertTrue(waitFor(() -> adManager.mReceivedPriorities));
		// Banners are asked for only after the startup answer, as the game does once the SDK
		// reports that it is ready.
		if (showAds)
			adManager.showAds();
		return adManager;
	}

	/** The data file with the given settings changed. */
	private static String dataFileWith(String... settings) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
		// Arguments are name and value pairs put into the first settings object; for example,
		// ("latest_version", "3") sets latest_version to the string 3. An odd count throws at
		// settings[i + 1].
		for (int i = 0; i < settings.length; i += 2)
			data.getJSONArray("settings").getJSONObject(0).put(settings[i], settings[i + 1]);
		return write(data);
	}

	/** The data file with its campaign given these values, one campaign for each list of them. */
	private static String dataFileWithCampaigns(String[]... campaigns) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
		JSONArray list = data.getJSONArray("campaigns");
		for (int i = 0; i < campaigns.length; i++) {
			// Each campaign is a deep copy of the file's first campaign, made through its text, so
			// changing one leaves the others alone.
			JSONObject campaign = new JSONObject(list.getJSONObject(0).toString());
			for (int j = 0; j < campaigns[i].length; j += 2)
				campaign.put(campaigns[i][j], campaigns[i][j + 1]);
			// put at index i replaces the campaign there or appends one: with two value lists, the
			// first campaign is changed and a second one is added after it.
			list.put(i, campaign);
		}
		return write(data);
	}

	/** The data file with the given top-level entries (JSON text) in place of its own. */
	private static String dataFileWithEntries(String... entries) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
		// Each value is JSON text read with nextValue, so "1" becomes the number 1 and "[...]"
		// becomes an array, and it replaces the whole top-level entry.
		for (int i = 0; i < entries.length; i += 2)
			data.put(entries[i], new JSONTokener(entries[i + 1]).nextValue());
		return write(data);
	}

	private static String write(JSONObject data) throws Exception {
		File file = File.createTempFile("ad-server", ".json");
		// The file is removed when the JVM exits; its path is what AdServer is given.
		file.deleteOnExit();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		return file.getPath();
	}

	/** An AdManager that only records what a banner provider reports to it. */
	private AdManager recordingAdManager() {
		// Overrides the two report callbacks, so a provider can be driven on its own with no
		// rotation reacting to its reports.
		return new AdManager(mActivity, mLayout, null, null) {
			@Override
			public void onAdViewSuccess(AdProvider adProvider) { mEvents.add("success " + adProvider.getName()); }
			@Override
			public void onAdViewFailed(AdProvider adProvider) { mEvents.add("failed " + adProvider.getName()); }
		};
	}

	private View bannerView(Class<?> viewClass) {
		// Only direct children of the layout are checked, and the first one of the class is
		// returned; null when there is none.
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			if (viewClass.isInstance(mLayout.getChildAt(i)))
				return mLayout.getChildAt(i);
		}
		return null;
	}

	private boolean shown(Class<?> viewClass) {
		View view = bannerView(viewClass);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	private boolean requested(String request) {
		// Request log entries begin with the method and the path, such as "POST api/stats", so a
		// prefix match finds them.
		for (String r : mServer.getRequests()) {
			if (r.startsWith(request))
				return true;
		}
		return false;
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	private String bannerName(AdManager adManager) {
		// The name has the form provider, index and count; for example, "facebook 2 / 3" is the
		// second of three banner providers.
		return adManager.getCurrentAdProviderName(DebugWindow.AD_TYPE_BANNER);
	}

	private static <T extends View> T find(View view, Class<T> viewClass, String text) {
		// Searches depth first. A given text is compared on the view cast to TextView, so
		// viewClass must then be a TextView kind such as Button or CheckBox; with null text, the
		// first view of the class is returned.
		if (viewClass.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return viewClass.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), viewClass, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// -- jobs --

	@Test
	public void bannersRotateOnFailureAndWaitWhenAllFail() throws Exception {
		// With AdMob filling nothing, the first provider in the server's order fails and the
		// rotation moves on.
		AdRequest.noFill = true;
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderAdmob("admob-unit")
				.addAdProviderFacebook("fb-placement").addAdProviderMoPub("mopub-unit", "")
				.withYAlignment(RelativeLayout.ALIGN_PARENT_TOP).withLogging(), true);
		// The server's order: admob fails, facebook comes next and shows, where the game placed it.
		assertTrue(waitFor(() -> bannerName(adManager).equals("facebook 2 / 3") && shown(com.facebook.ads.AdView.class)));
		// The AdMob banner that failed leaves no view in the layout.
		assertNull(bannerView(com.google.android.gms.ads.AdView.class));
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) bannerView(com.facebook.ads.AdView.class).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, place.getRule(RelativeLayout.ALIGN_PARENT_TOP));

		// At the refresh every provider fails: no new try until the 15 minutes are over.
		com.facebook.ads.AdView.noFill = true;
		MoPubView.noFill = true;
		passTime(Duration.ofSeconds(61));
		assertTrue(waitFor(() -> logs("fsad-sdk").contains("All providers failed, 15min cooldown")
				&& bannerName(adManager).startsWith("admob 1 / 3") && mLayout.getChildCount() == 0));
		// Fourteen minutes into the 15-minute pause, nothing has been added to the layout.
		passTime(Duration.ofMinutes(14));
		settle();
		assertEquals(0, mLayout.getChildCount());
		AdRequest.noFill = false;
		// AdMob can fill again and this last minute completes the 15, so a banner is added again.
		passTime(Duration.ofMinutes(1));
		assertTrue(waitFor(() -> mLayout.getChildCount() > 0));
	}

	@Test
	public void providerLimitMovesRotationOnAfterOneRefresh() throws Exception {
		// Facebook fails at the start, so MoPub, the second of two providers, is the first one
		// shown.
		com.facebook.ads.AdView.noFill = true;
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement")
				.addAdProviderMoPub("mopub-unit", "").withProviderLimit(1).withLogging(), true);
		// MoPub has no showLimit from the server, so the game's limit of 1 is its own.
		assertTrue(waitFor(() -> bannerName(adManager).equals("mopub 2 / 2") && shown(MoPubView.class)));
		com.facebook.ads.AdView.noFill = false;
		// The first refresh keeps MoPub, as its limit of 1 allows one refresh; at the next refresh
		// the rotation goes back to Facebook, which can fill by then.
		passTime(Duration.ofSeconds(61));
		assertTrue(waitFor(() -> logs("fsad-sdk").contains("Refreshing mopub")));
		passTime(Duration.ofSeconds(61));
		assertTrue(waitFor(() -> bannerName(adManager).equals("facebook 1 / 2") && shown(com.facebook.ads.AdView.class)));
	}

	@Test
	public void staleFailureReportLeavesTheCurrentProvidersReport() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderAdmob("admob-unit")
				.addAdProviderFacebook("fb-placement").addAdProviderMoPub("mopub-unit", ""), true);
		assertTrue(waitFor(() -> bannerName(adManager).equals("admob 1 / 3") && shown(com.google.android.gms.ads.AdView.class)));
		// While the ad thread is busy, a report of a provider that is not shown comes before the shown one's failure.
		CountDownLatch busy = new CountDownLatch(1);
		((Handler) getStatic(AdManager.class, "mHandler")).post(() -> {
			// Blocks the ad thread until busy is counted down, so both failure reports below are
			// queued before either one is handled.
			try { busy.await(); } catch (InterruptedException e) {}
		});
		// The stale one is not next in line, whose create would race with the close that the report starts.
		AdProvider stale = new AdProviderMoPub("mopub-unit", ""), shown = new AdProviderAdmob("admob-unit");
		// Both are new provider objects, not the manager's own, yet the report of the shown one is
		// still acted on, so reports are matched by their name and not by object identity.
		stale.setName("mopub");
		shown.setName("admob");
		adManager.onAdViewFailed(stale);
		adManager.onAdViewFailed(shown);
		busy.countDown();
		// Ending on Facebook, the provider after AdMob, shows that only the failure of the shown
		// provider moved the rotation.
		assertTrue(waitFor(() -> bannerName(adManager).equals("facebook 2 / 3") && shown(com.facebook.ads.AdView.class)));
	}

	@Test
	public void startupAnswerSetsPrioritiesSettingsAndVersionCallbacks() throws Exception {
		// An Omniata AnalyticsManager made before the startup answer tracks events; the answer
		// below turns that off.
		AnalyticsManager analytics = new AnalyticsManager(mActivity, AnalyticsManager.eAnalyticsProvider.ANALYTICS_PROVIDER_OMNIATA, "player", "client-key", "server-key");
		assertTrue(analytics.trackEvent("level_start", null));

		// The settings set a minimum version of 2 and a latest version of 3, and turn off both
		// analytics SDKs.
		AdManager adManager = adManager(dataFileWith("minimum_required_version", "2", "latest_version", "3",
				"omniata_enabled", "0", "appsflyer_enabled", "0"))
				.addInterstitialProviderAdMob("admob-int", null).addInterstitialProviderMoPub("mopub-int", "", null)
				.withVersionListener(new VersionListener() {
					@Override
					public void onVersionExpired(int currentVersion, int minimumRequiredVersion) {
						mEvents.add("expired " + currentVersion + " " + minimumRequiredVersion);
					}

					@Override
					public void onNewVersionAvailable(int currentVersion, int latestVersion) {
						mEvents.add("new " + currentVersion + " " + latestVersion);
					}
				});
		manage(adManager, false);
		assertTrue(requested("POST api/startup_request {\"data\":"));
		// The test app's current version is 0, below both values, so the expired callback comes
		// first and the new-version callback after it.
		assertEquals("[expired 0 2, new 0 3]", mEvents.toString());
		// Priorities are kept for the next start, settings are saved, the kill switch is in force.
		assertEquals("admob,facebook,mopub,talrira", AdManager.getPrefValueString(mActivity, "providerpriority", null));
		// Interstitial names carry an Int suffix. The banner priority above keeps all four of the
		// server's providers, even though this manager added no banner provider.
		assertEquals("admobInt,facebookInt,mopubInt", AdManager.getPrefValueString(mActivity, "interstitialproviderpriority", null));
		// Of the server's three interstitial providers, only the two added here are counted, and
		// AdMob comes first.
		assertEquals("admobInt 1 / 2", adManager.getCurrentAdProviderName(DebugWindow.AD_TYPE_INTERSTITIAL));
		// The eula_enabled setting from the answer is saved as an int that ApplicationSettings can
		// read.
		assertEquals(1, ApplicationSettings.getValueInt(mActivity, "eula_enabled", 0));
		// trackEvent now returns false, because omniata_enabled 0 turned the Omniata manager off.
		assertFalse(analytics.trackEvent("level_end", null));
		new Appsflyer(mActivity, "dev-key", null).trackEvent("level_end", new HashMap<String, Object>());
		// With appsflyer_enabled 0, the Appsflyer event never reaches the library's log.
		assertFalse(logs("AppsFlyerLib").toString().contains("level_end"));
	}

	@Test
	public void failedStartupKeepsTheStoredPriorities() throws Exception {
		AdManager.setPrefValueString(mActivity, "providerpriority", "mopub,facebook");
		AdManager adManager = manage(adManager("no-such-file.json").addAdProviderFacebook("fb-placement")
				.addAdProviderMoPub("mopub-unit", ""), true);
		// The stored order survives the failed startup, and the rotation starts with MoPub
		// although Facebook was added first.
		assertEquals("mopub,facebook", AdManager.getPrefValueString(mActivity, "providerpriority", null));
		assertTrue(waitFor(() -> bannerName(adManager).equals("mopub 1 / 2") && shown(MoPubView.class)));
	}

	@Test
	public void versionOneSettingWithoutNameLeavesTheOthersInForce() throws Exception {
		// With jsonver 1 the settings are a list of name and value objects. The first one has no
		// name, yet eula_enabled from the second still lets showEulaWindow build its web view.
		AdManager adManager = manage(adManager(dataFileWithEntries("jsonver", "1",
				"settings", "[{\"value\":\"1\"},{\"name\":\"eula_enabled\",\"value\":\"1\"}]"))
				.addAdProviderFacebook("fb-placement"), true);
		assertTrue(waitFor(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SHOW_ADS));
		adManager.showEulaWindow(null);
		assertTrue(waitFor(() -> getStatic(EulaWindow.class, "mWebView") != null));
	}

	@Test
	public void interstitialShowAndDismissBringBannersBack() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement")
				.addInterstitialProviderAdMob("admob-int", mInterstitialListener).addInterstitialProviderFacebook("fb-int", mInterstitialListener), true);
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class)));
		// AdMob, first in the server's order, has none: Facebook's is loaded instead.
		AdRequest.noFill = true;
		adManager.loadInterstitial();
		// AdMob's failure is reported first, then Facebook's load; both appear in the full list at
		// the end.
		assertTrue(waitFor(() -> mEvents.contains("loaded")));

		adManager.showInterstitial();
		// The Facebook interstitial here shows and then dismisses by itself.
		assertTrue(waitFor(() -> mEvents.contains("dismiss")));
		assertTrue(waitFor(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SHOW_ADS
				&& shown(com.facebook.ads.AdView.class)));

		// An interstitial that never reports its end: the banners come back after the timeout.
		assertTrue(waitFor(() -> mEvents.size() == 5));
		// This second interstitial records no show or dismiss, so mEvents stays at five entries.
		adManager.showInterstitial();
		// The main looper is not idled while waiting, so the move back to SHOW_ADS below comes
		// from work done off the main looper after the clock moves on.
		assertTrue(waitOffMain(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SPECIAL_AD_RUNNING_WITH_ADS));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		assertTrue(waitOffMain(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SHOW_ADS));
		// The fifth entry is a new load that followed the first dismiss.
		assertEquals("[failed, loaded, show, dismiss, loaded]", mEvents.toString());
	}

	@Test
	public void videoByGroupRewardsTheListener() throws Exception {
		Chartboost.noFill = true;
		AdManager adManager = adManager(DATA_FILE).enableVideoAds(mVideoListener)
				.addVideoAdProviderChartboost("cb-app", "cb-signature", 1).addVideoAdProviderNativeX("nx-app", 1);
		manage(adManager, false);
		// The startup answer gives video group 1 campaigns.
		assertTrue(adManager.hasVideoCampaigns(1));
		// Chartboost has no video, the group's next provider (NativeX) plays it.
		adManager.showVideoAd(1);
		// Chartboost fails, and NativeX, added after it to group 1, plays the video and reports it
		// as viewed.
		assertTrue(waitFor(() -> mEvents.contains("viewed")));
		adManager.showVideoAd(2);
		// No provider was added to group 2, so the listener gets a failure.
		assertTrue(waitFor(() -> mEvents.contains("failed")));
		assertEquals("[viewed, failed]", mEvents.toString());
	}

	@Test
	public void adFreeModeStopsBannersAndInterstitials() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement")
				.addInterstitialProviderAdMob("admob-int", mInterstitialListener), true);
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class)));
		adManager.enableAdFreeMode();
		// The banner is hidden rather than removed, and the ad-free choice is stored as
		// ADFREE_MODE 1.
		assertTrue(waitFor(() -> bannerView(com.facebook.ads.AdView.class).getVisibility() == View.GONE));
		assertEquals(1, AdManager.getPrefValueInt(mActivity, "ADFREE_MODE", 0));

		adManager.loadInterstitial();
		adManager.showInterstitial();
		settle();
		// While ad-free, the plain load and show record nothing, not even a failure.
		assertEquals(0, mEvents.size());
		adManager.loadInterstitialEvenIfAdfree();
		// The EvenIfAdfree variants get past the ad-free mode and load and show the interstitial.
		assertTrue(waitFor(() -> mEvents.contains("loaded")));
		adManager.showInterstitialEvenIfAdfree();
		assertTrue(waitFor(() -> mEvents.contains("show")));
	}

	@Test
	public void crossPromotionRecordsImpressionClickAndReward() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement"), true);
		assertTrue(waitFor(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SHOW_ADS));
		// hasPromotions is true because the startup answer carries a promotion.
		assertTrue(adManager.hasPromotions());
		// The promotion's page tells it has loaded, and it is shown at startup.
		WebView page = (WebView) getStatic(HtmlCrossPromotionDialog.class, "mWebView");
		// The promotion page's JavaScript bridge is registered under the name Android and is a
		// CrossPromotionInterface.
		CrossPromotionInterface bridge = (CrossPromotionInterface) shadowOf(page).getJavascriptInterface("Android");
		bridge.promoLoaded();
		assertTrue(waitFor(() -> requested("POST api/incr_promo_impressions {\"data\":")));
		// The impression request carries the promotion's guid, promo-1.
		assertTrue(mServer.getRequests().toString().contains("\"guid\":\"promo-1\""));

		bridge.yesButton();
		// Asserted without waiting, so the click request has reached the server by the time
		// yesButton returns.
		assertTrue(requested("POST api/incr_promo_clicks"));
		List<Reward> rewards = adManager.getPendingInstallRewards();
		assertEquals(1, rewards.size());
		// The click leaves one pending install reward for promo-1 with an amount of 50.
		assertEquals("promo-1 50", rewards.get(0).getId() + " " + rewards.get(0).getAmount());
		adManager.updateRewardsStatus(adManager.getPendingInstallRewards());
		// Passing the pending rewards to updateRewardsStatus clears them, so the list is empty
		// afterwards.
		assertEquals(0, adManager.getPendingInstallRewards().size());

		// The native dialog: Yes is recorded by the server.
		new CrossPromotionDialog(adManager, null).execute(0, 0);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Yes").performClick();
		// The native dialog records its Yes through a GET request, a different endpoint from the
		// page's POST.
		assertTrue(waitFor(() -> requested("GET api/increment_promotion_clicks?guid=promo-1")));
	}

	@Test
	public void promotionsOfUnknownTypeAreKeptAndOneWithoutPageIsNotPrepared() throws Exception {
		AdManager adManager = manage(adManager(dataFileWithEntries("promotions", "[{\"guid\":\"promo-0\",\"position\":0,"
				+ "\"start_count\":0,\"targetPackageName\":\"com.example.othergame\"},{\"guid\":\"promo-1\",\"position\":1,"
				+ "\"start_count\":0,\"targetPackageName\":\"com.example.othergame\",\"html\":\"<html></html>\",\"click_url\":\"\","
				+ "\"promo_placement\":1,\"reshow\":24,\"type\":\"video\"}]")), false);
		// Both promotions count, the one of type video among them, yet no HTML popup is prepared;
		// promo-0 has no html at all.
		assertTrue(adManager.hasPromotions());
		assertNull(getStatic(HtmlCrossPromotionDialog.class, "mPopupWindow"));
	}

	@Test
	public void promotionIsNotHiddenByAnAnsweredOneWhoseGuidBeginsLikeIt() throws Exception {
		// The answered-promotions store holds promo-10, whose guid begins with promo-1.
		mActivity.getSharedPreferences("ignored_appreleases", 0).edit().putString("ignore", "promo-10").commit();
		manage(adManager(DATA_FILE), false);
		// The popup for promo-1 is still prepared, so the stored guid is matched as a whole and
		// not by prefix, even though banners were never asked for.
		assertTrue(waitFor(() -> getStatic(HtmlCrossPromotionDialog.class, "mPopupWindow") != null));
	}

	@Test
	public void promotionAnsweredNeverIsNotOfferedAgain() throws Exception {
		// A jsonver 2 answer with one promotion of type normal, which the native
		// CrossPromotionDialog shows.
		AdManager adManager = manage(adManager(dataFileWithEntries("jsonver", "2", "promotions", "[{\"title\":\"Other game\","
				+ "\"dialog_title\":\"New\",\"description\":\"\",\"click_url\":\"\",\"promotion_image\":\"\",\"guid\":\"promo-1\","
				+ "\"identifier\":\"othergame\",\"image_data\":\"\",\"active\":true,\"position\":1,\"start_count\":0,"
				+ "\"targetPackageName\":\"com.example.othergame\",\"type\":\"normal\"}]")), false);
		new CrossPromotionDialog(adManager, null).execute(0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), Button.class, "Never").performClick();
		new CrossPromotionDialog(adManager, null).execute(0, 0);
		// After Never, the second execute shows no dialog, so the latest dialog is still the first
		// one.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void eulaShownAndAcceptedThenAcceptedAlready() throws Exception {
		EULAListener listener = new EULAListener() {
			@Override
			public void onEULAAccepted() { mEvents.add("accepted"); }
			@Override
			public void onEULACanceled() { mEvents.add("canceled"); }
		};
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement"), true);
		assertTrue(waitFor(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.SHOW_ADS));
		adManager.showEulaWindow(listener);
		assertTrue(waitFor(() -> getStatic(EulaWindow.class, "mWebView") != null));
		WebView page = (WebView) getStatic(EulaWindow.class, "mWebView");
		// The EULA page is loaded from the app's assets.
		assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
		((EulaInterface) shadowOf(page).getJavascriptInterface("Android")).acceptButton();
		// The accept button on the page reaches the listener right away.
		assertEquals("[accepted]", mEvents.toString());

		adManager.showEulaWindow(listener);
		// Once accepted, showEulaWindow calls onEULAAccepted at once, with no window and no wait.
		assertEquals("[accepted, accepted]", mEvents.toString());

		// The native dialog: Agree is enabled by the check box.
		EULADialog.show(mActivity, listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		Button agree = find(content, Button.class, "Agree");
		// Agree stays disabled until the check box is ticked.
		assertFalse(agree.isEnabled());
		find(content, CheckBox.class, null).setChecked(true);
		agree.performClick();
		// Agree closes the dialog and reports acceptance once more.
		assertFalse(dialog.isShowing());
		assertEquals("[accepted, accepted, accepted]", mEvents.toString());
	}

	@Test
	public void eulaWithoutFocusedViewLoadsNothingAndShowsOnceThereIsOne() throws Exception {
		shadowOf(mActivity).setCurrentFocus(null);
		// Without a focused view, show returns false; the web view is made, but no page is loaded
		// into it.
		assertFalse(new EulaWindow(mActivity, null).show());
		assertNull(shadowOf((WebView) getStatic(EulaWindow.class, "mWebView")).getLastLoadedUrl());
		shadowOf(mActivity).setCurrentFocus(mLayout);
		assertTrue(new EulaWindow(mActivity, null).show());
		// Once a view has focus, a new window shows and loads the EULA page.
		assertEquals("file:///android_asset/index.html", shadowOf((WebView) getStatic(EulaWindow.class, "mWebView")).getLastLoadedUrl());
	}

	@Test
	public void eulaDialogShownAgainBelongsToTheRecreatedActivity() throws Exception {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		EULADialog.show(controller.get(), null);
		Activity recreated = controller.recreate().get();
		EULADialog.show(recreated, null);
		// The dialog's context wraps the recreated activity, so the second show builds its dialog
		// on the new activity rather than reusing the old one.
		assertSame(recreated, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
	}

	@Test
	public void ratingAskedEveryEighthCallUntilAnswered() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE), false);
		for (int i = 0; i < 7; i++)
			adManager.askRating();
		// Seven calls bring no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		adManager.askRating();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The eighth call shows the rating dialog.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
		for (int i = 0; i < 8; i++)
			adManager.askRating();
		// After the negative answer, eight more calls show nothing, so that answer ends the
		// asking.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingYesWithoutAStoreAppIsStillStored() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE), false);
		// With checkActivities on, Robolectric throws for an intent that no activity handles, as
		// when no store app is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (int i = 0; i < 8; i++)
			adManager.askRating();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Yes answer is stored as APP_RATED 1 even though the store page could not be opened.
		assertEquals(1, AdManager.getPrefValueInt(mActivity, "APP_RATED", 0));
	}

	@Test
	public void pageViewsReachTheTracker() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE)
				.withAnalyticsProvider(AnalyticsProviderFactory.GOOGLE_ANALYTICS_PROVIDER, "UA-TEST"), false);
		adManager.setAnalyticsCategoryId("game");
		adManager.trackPageView("menu");
		List<String> hits = logs("GoogleAnalytics");
		// The tracker logs the session start first and then a page view under /appStartup/.
		assertEquals("UA-TEST session start", hits.get(0));
		assertTrue(hits.get(1).startsWith("UA-TEST pageview /appStartup/"));
		// The category id and the page are joined with a slash, so menu in category game is
		// tracked as game/menu.
		assertEquals("UA-TEST pageview game/menu", hits.get(hits.size() - 1));
		// The session stopped by a pause starts again on resume.
		adManager.onPause();
		adManager.onResume(mActivity);
		adManager.trackPageView("shop");
		hits = logs("GoogleAnalytics");
		assertTrue(hits.get(hits.size() - 1).endsWith(" pageview /shop"));
	}

	@Test
	public void tuneTrackingAndAdvertisingId() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).withTuneTracking("tune-advertiser", "tune-key")
				.withAdvertisingId(), false);
		adManager.onResume(mActivity);
		// The resume starts a Tune session for the advertiser.
		assertTrue(logs("Tune").contains("tune-advertiser session"));
		// The id the manager reports matches the one AdvertisingIdClient gives for the activity.
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(mActivity).getId(), adManager.getAdvertisingId());
	}

	@Test
	public void connectivityChangesReachTheNetworkListener() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement")
				.withNetworkListener(connected -> mEvents.add("connected " + connected)), true);
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class)));
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be put back below.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// A disconnected Wi-Fi network is set as the active one, and the broadcast below tells the
		// SDK.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Without a network the manager moves to NETWORK_OFF_WITH_ADS and takes the banners out of
		// the layout.
		assertTrue(waitFor(() -> AdManager.getAdManagerState() == AdManager.AdManagerState.NETWORK_OFF_WITH_ADS
				&& mLayout.getChildCount() == 0));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class)));
		// The listener gets false and then true, once for each change.
		assertEquals("[connected false, connected true]", mEvents.toString());
	}

	@Test
	public void statisticsPostedOnResume() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderFacebook("fb-placement"), true);
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class)));
		adManager.onPause();
		adManager.onResume(mActivity);
		assertTrue(waitFor(() -> requested("POST api/stats")));
		// The stats sent on resume count one Facebook impression, for the one banner that was
		// shown.
		assertTrue(mServer.getRequests().toString().contains("\"impressions\":{\"facebook\":1}"));
	}

	@Test
	public void inHouseBannerShownFromCampaigns() throws Exception {
		// Test mode with talrira as the overriding provider makes the in-house banner the only
		// one, as in "talrira 1 / 1".
		AdManager adManager = manage(adManager(DATA_FILE).inTestMode().withOverridingProviderString("talrira")
				.addAdProviderTalriRa(new LinkListener() {
					@Override
					public boolean canShowAdWithLink(String url) { return true; }
					@Override
					public boolean clickAdWithLink(String url) {
						mEvents.add(url);
						return true;
					}
				}), true);
		// The banner image is fetched through the local server, for campaign ad-1.
		assertTrue(waitFor(() -> requested("GET api/get_advert_image?guid=ad-1&advert_image=http://127.0.0.1:")));
		// Campaigns are asked for with the app's package name.
		assertTrue(requested("GET api/campaigns?package_name=" + mActivity.getPackageName()));
		assertTrue(waitFor(() -> bannerName(adManager).equals("talrira 1 / 1") && shown(ImageView.class)));
		// The banner's ImageView has a drawable, so the fetched image was set.
		assertTrue(((ImageView) bannerView(ImageView.class)).getDrawable() != null);

		bannerView(ImageView.class).performClick();
		// A click hands the link listener the store link of the campaign's target package.
		assertEquals("[market://details?id=com.example.othergame]", mEvents.toString());
		// After the click the server is told of the request for ad-1.
		assertTrue(waitFor(() -> requested("GET api/increment_ad_requests?guid=ad-1")));
	}

	@Test
	public void inHouseCampaignsCountTheirShowsAcrossStarts() throws Exception {
		// An earlier start showed othergame once, its limit: thirdgame, next in line, is shown and counted.
		SharedPreferences counts = mActivity.getSharedPreferences("ignored_ads", 0);
		// Shown counts are stored as identifier, colon, count and a comma for each campaign.
		counts.edit().putString("ignore", "othergame:1,").commit();
		// Every campaign here may be shown once; the second one is a copy named thirdgame with
		// guid ad-2 at position 2.
		manage(adManager(dataFileWithCampaigns(new String[] {"campaign_max_show_times", "1"},
				new String[] {"guid", "ad-2", "identifier", "thirdgame", "position", "2"}))
				.inTestMode().withOverridingProviderString("talrira").addAdProviderTalriRa(null), true);
		assertTrue(waitFor(() -> requested("GET api/get_advert_image?guid=ad-2")));
		// othergame, which has reached its limit, never has its image fetched.
		assertFalse(requested("GET api/get_advert_image?guid=ad-1"));
		// The show of thirdgame is counted in the same store, so the next start sees it.
		assertTrue(counts.getString("ignore", "").contains("thirdgame:1,"));
	}

	@Test
	public void inHouseBannerWhoseImageFailsIsReportedOnce() throws Exception {
		// The image address points at port 1 on the local host, which nothing answers here, so the
		// image fails.
		manage(adManager(dataFileWithCampaigns(new String[] {"ad_image", "http://127.0.0.1:1/banner1.png"}))
				.inTestMode().withOverridingProviderString("talrira").addAdProviderTalriRa(null).withLogging(), true);
		assertTrue(waitFor(() -> logs("fsad-sdk").contains("All providers failed, 15min cooldown")));
		settle();
		// Even after the manager settles, the failure is logged exactly once.
		assertEquals(1, Collections.frequency(logs("fsad-sdk"), "MSG_TYPE_PROVIDER_FAILED talrira - SHOW_ADS"));
	}

	@Test
	public void talriraBannerWithoutAnAdReportsAFailure() throws Exception {
		// The ad server it asks cannot be reached here.
		AdProvider talrira = new AdProviderTalrira();
		talrira.setAdManager(recordingAdManager());
		talrira.create(false);
		// With no ad to show, the provider reports its failure to the manager it was given.
		assertTrue(waitFor(() -> mEvents.contains("failed talrira")));
	}

	@Test
	public void amazonBannerReportsItsLoadAndLeavesTheTargetOnClose() throws Exception {
		// No manage() runs here, so the state is set by hand to SHOW_ADS.
		setStatic(AdManager.class, "mAdManagerState", AdManager.AdManagerState.SHOW_ADS);
		AdProvider amazon = new AdProviderAmazon("amazon-key");
		amazon.setAdManager(recordingAdManager());
		amazon.create(false);
		assertTrue(waitFor(() -> mEvents.contains("success amazon")));
		// Created again, then closed: no layout is left behind.
		amazon.create(false);
		// A second create reports again, yet only one view is in the layout.
		assertTrue(waitFor(() -> mEvents.size() == 2));
		assertEquals(1, mLayout.getChildCount());
		amazon.close();
		// close removes the banner's view from the layout.
		assertTrue(waitFor(() -> mLayout.getChildCount() == 0));
	}

	@Test
	public void unityVideoEndingInAnErrorIsAFailure() throws Exception {
		UnityVideoAds unity = new UnityVideoAds(mActivity, "unity-game");
		unity.setListener(mVideoListener);
		// A finish in the ERROR state is passed to the listener as a failure; no video is played
		// here.
		unity.onUnityAdsFinish("video", UnityAds.FinishState.ERROR);
		assertEquals("[failed]", mEvents.toString());
	}

	@Test
	public void debugWindowSwitchesToTheNextProvider() throws Exception {
		AdManager adManager = manage(adManager(DATA_FILE).addAdProviderAdmob("admob-unit")
				.addAdProviderFacebook("fb-placement").enableVideoAds(mVideoListener).withLogging(), true);
		assertTrue(waitFor(() -> shown(com.google.android.gms.ads.AdView.class)));
		adManager.showDebugWindow(mLayout);
		// The debug window is made on the main looper, so it is idled before the window is read.
		shadowOf(Looper.getMainLooper()).idle();
		View window = ((PopupWindow) getStatic(DebugWindow.class, "mPopupWindow")).getContentView();
		find(window, Button.class, "Next provider").performClick();
		// Next provider moves from AdMob to Facebook and leaves only one banner view in the
		// layout.
		assertTrue(waitFor(() -> shown(com.facebook.ads.AdView.class) && mLayout.getChildCount() == 1));
		// Request ad with Banner selected refreshes the banner, not a video.
		find(window, Button.class, "Request ad").performClick();
		assertTrue(waitFor(() -> logs("fsad-sdk").contains("Refreshing facebook") && shown(com.facebook.ads.AdView.class)));
		// The first TextView in the window shows the current provider, Facebook, the second of
		// two.
		assertEquals("facebook 2 / 2", find(window, TextView.class, null).getText().toString());
		// No video callback was made, so the request went to the banner alone.
		assertEquals(0, mEvents.size());
	}
}
