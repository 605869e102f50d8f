/*
 * Runs AccountManager against a local AccountServer over HTTP, covering email activation, Facebook
 * and Google logins, data slots, friends, the test window and the mailbox popup. Every listener
 * callback is turned into a short string and queued in mEvents. await consumes that queue in order
 * until the expected string appears, and until polls state such as isTalriraConnected. Both
 * helpers idle the main looper, so work posted to the main thread runs while the test waits. Login
 * screens are never shown: the test takes the intent the manager started and feeds a built result
 * Intent back through onActivityResult.
 */
package com.talrira.fssdk.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.talrira.fsadsdk.advertising.AdManager;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	/**
	 * The server and every manager are given the same app id.
	 */
	private static final String APP_ID = "hcr2";

	/**
	 * Filled from the manager's threads and drained by await on the test thread, hence a
	 * thread-safe queue.
	 */
	private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	private AccountServer mServer;
	private Activity mActivity;
	private AccountManager mAccountManager;

	/**
	 * Each callback becomes "kind args…" joined by spaces. For example, onLoginSuccess(TALRIRA,
	 * NOTIFICATION_LOGGED_IN) gives "login TALRIRA " plus that constant's value, and an empty data
	 * slot read gives a trailing space.
	 */
	private final AccountListener mListener = new AccountListener() {
		public void onLoginSuccess(AccountManager.AccountID id, int mode) { mEvents.add("login " + id + " " + mode); }
		public void onLoginCancelled(AccountManager.AccountID id) { mEvents.add("cancel " + id); }
		public void onLoginError(AccountManager.AccountID id, int errorCode) { mEvents.add("error " + id + " " + errorCode); }
		public void onLogout(AccountManager.AccountID id) { mEvents.add("logout " + id); }
		public void onDataRead(AccountManager.DataSlotType type, int id, String name, String data) { mEvents.add("read " + type + " " + id + " " + name + " " + data); }
		public void onDataWrite(boolean result) { mEvents.add("write " + result); }
		// A null name array is written as "requests null", which lets a test tell "no requests"
		// apart from an empty name.
		public void onReadFriendRequests(String[] names) { mEvents.add("requests " + (names == null ? null : String.join(",", names))); }
		public void onEvent(AccountManager.AccountEvent evt) { mEvents.add("event " + evt); }
	};

	@Before
	public void startAccountManager() throws Exception {
		mServer = new AccountServer(0, APP_ID);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mAccountManager = new AccountManager(mActivity, "api-key", APP_ID, "client-id", "http://127.0.0.1:" + mServer.getPort() + "/", mListener);
		// Requests can be sent once the worker thread has set itself up.
		until(new Callable<Boolean>() {
			public Boolean call() {
				// Setup waits for this log text from the manager under the "AccountManager" tag
				// before any test sends a request.
				return ShadowLog.getLogsForTag("AccountManager").toString().contains("stay logged off");
			}
		});
	}

	@After
	public void stopServer() {
		mServer.stop();
		// The current Facebook access token is static, so it is cleared here to keep one test's
		// login out of the next.
		AccessToken.setCurrentAccessToken(null);
	}

	@Test
	public void requestsCanBeSentRightAfterConstruction() throws Exception {
		// A second manager is used at once, without the setup's wait, so a request made before its
		// worker is ready must still be sent.
		new AccountManager(mActivity, "api-key", APP_ID, "client-id", "http://127.0.0.1:" + mServer.getPort() + "/", mListener).registerEmail("ann@example.com");
		await("event EMAIL_REGISTER_SUCCESS");
	}

	@Test
	public void emailLoginNeedsTheActivationCodeAndLogoutClearsIt() throws Exception {
		mAccountManager.registerEmail("ann@example.com");
		await("event EMAIL_REGISTER_SUCCESS");
		// A code the server did not issue must end in the activation-failed error and leave
		// Talrira disconnected.
		mAccountManager.validateDevice("000000x");
		await("error TALRIRA " + AccountManager.ERROR_CODE_DEVICE_ACTIVATION_FAILED);
		assertFalse(mAccountManager.isTalriraConnected());

		mAccountManager.validateDevice(mServer.getActivationCode("ann@example.com"));
		await("event DEVICE_ACTIVATION_SUCCESS");
		// The connected flag is polled because it can change after the success event arrives.
		until(talriraConnected(true));
		assertNotEquals("", Utils.getValueString(mActivity, "token", ""));
		String guid = Utils.getValueString(mActivity, "global_guid", "");
		mAccountManager.fetchPublicData(0);
		// A slot never written reads back with the player's guid and empty data, hence the
		// trailing space.
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " ");

		mAccountManager.logoutTalrira();
		await("logout TALRIRA");
		assertFalse(mAccountManager.isTalriraConnected());
		assertEquals("", Utils.getValueString(mActivity, "token", ""));
	}

	@Test
	public void facebookLoginRegistersWithTheServer() throws Exception {
		mAccountManager.loginToFacebook();
		// The intent the manager started for the login screen is read off the shadow activity, and
		// its request code is what onActivityResult expects back.
		ShadowActivity.IntentForResult screen = startedForResult();
		assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
		Intent user = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1").putExtra("id", "1001")
				.putExtra("name", "Ann").putExtra("email", "ann@example.com").putExtra("friends", new String[] { "1002" });
		mAccountManager.onActivityResult(screen.requestCode, Activity.RESULT_OK, user);
		await("login FACEBOOK " + AccountManager.NOTIFICATION_LOGGED_IN);
		assertTrue(mAccountManager.isFacebookConnected());
		assertEquals("ann@example.com", Utils.getValueString(mActivity, "email", ""));
		String guid = Utils.getValueString(mActivity, "global_guid", "");
		mAccountManager.fetchPublicData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " ");

		mAccountManager.logoutFacebook();
		await("logout FACEBOOK");
		assertFalse(mAccountManager.isFacebookConnected());
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void expiredFacebookTokenOpensTheLoginScreen() throws Exception {
		Bundle user = new Bundle();
		// An expiry of 1 makes the stored token expired, so login must open the login screen
		// instead of reusing it.
		user.putLong("expires", 1);
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token-0", user));
		mAccountManager.loginToFacebook();
		assertEquals(LoginManager.ACTION_LOGIN, startedForResult().intent.getAction());
	}

	@Test
	public void facebookLoginWithoutEmailKeepsTheStoredEmail() throws Exception {
		logIn("ann@example.com");
		mAccountManager.loginToFacebook();
		// This result carries no "email" extra; the email stored by the earlier Talrira login must
		// survive it.
		Intent user = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1").putExtra("id", "1001").putExtra("name", "Ann");
		mAccountManager.onActivityResult(startedForResult().requestCode, Activity.RESULT_OK, user);
		await("login FACEBOOK " + AccountManager.NOTIFICATION_LOGGED_IN);
		assertEquals("ann@example.com", Utils.getValueString(mActivity, "email", ""));
	}

	@Test
	public void googleLoginOnTopOfFacebookConnectsGoogle() throws Exception {
		mAccountManager.loginToFacebook();
		Intent user = new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token-1").putExtra("id", "1001").putExtra("name", "Ann").putExtra("email", "ann@example.com");
		mAccountManager.onActivityResult(startedForResult().requestCode, Activity.RESULT_OK, user);
		await("login FACEBOOK " + AccountManager.NOTIFICATION_LOGGED_IN);
		mAccountManager.loginToGoogle();
		Intent account = new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "google-id-token").putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com");
		mAccountManager.onActivityResult(startedForResult().requestCode, Activity.RESULT_OK, account);
		await("login GOOGLE " + AccountManager.NOTIFICATION_LOGGED_IN);
		assertTrue(mAccountManager.isGoogleConnected());
	}

	@Test
	public void googleLoginComesBackThroughOnActivityResult() throws Exception {
		mAccountManager.loginToGoogle();
		ShadowActivity.IntentForResult screen = startedForResult();
		// A cancelled result with no data must report ERROR_CODE_UNKNOWN for Google and leave it
		// disconnected.
		mAccountManager.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
		await("error GOOGLE " + AccountManager.ERROR_CODE_UNKNOWN);
		assertFalse(mAccountManager.isGoogleConnected());

		mAccountManager.loginToGoogle();
		screen = startedForResult();
		assertEquals(GoogleSignInApi.ACTION_SIGN_IN, screen.intent.getAction());
		Intent account = new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "google-id-token").putExtra(GoogleSignInApi.EXTRA_EMAIL, "bob@example.com");
		mAccountManager.onActivityResult(screen.requestCode, Activity.RESULT_OK, account);
		await("login GOOGLE " + AccountManager.NOTIFICATION_LOGGED_IN);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return mAccountManager.isGoogleConnected();
			}
		});
		String guid = Utils.getValueString(mActivity, "global_guid", "");
		mAccountManager.fetchPublicData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " ");

		mAccountManager.logoutGoogle();
		await("logout GOOGLE");
		assertFalse(mAccountManager.isGoogleConnected());
	}

	@Test
	public void friendRequestIsAcceptedTheFriendsPublicDataReadAndTheFriendRemoved() throws Exception {
		String ann = logIn("ann@example.com");
		mAccountManager.logoutTalrira();
		await("logout TALRIRA");

		String bob = logIn("bob@example.com");
		// Bob asks Ann by her guid, which logIn returned while she was logged in.
		mAccountManager.sendFriendRequest(ann);
		await("event SEND_FRIEND_REQUEST_SUCCESS");
		// The apostrophe and "&" check that slot text survives the request encoding unchanged.
		mAccountManager.updatePublicData(0, "bob's garage & more");
		mAccountManager.commitData();
		await("write true");
		mAccountManager.logoutTalrira();
		await("logout TALRIRA");

		assertEquals(ann, logIn("ann@example.com"));
		mAccountManager.getFriendRequests();
		await("requests " + bob);
		mAccountManager.acceptFriendRequest(bob);
		await("event ACCEPT_FRIEND_REQUEST_SUCCESS");
		mAccountManager.getFriendRequests();
		await("requests null");
		mAccountManager.getFriendData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + bob + " bob's garage & more");
		// Bob's committed slot is not sent again with Ann's commit.
		mAccountManager.updatePublicData(1, "ann's");
		mAccountManager.commitData();
		await("write true");
		// Ann's slot 0 is still empty, showing that her commit did not carry Bob's slot 0 into her
		// data.
		mAccountManager.fetchPublicData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + ann + " ");

		mAccountManager.removeTalriraFriend(bob);
		await("event REMOVE_TALRIRA_FRIEND_SUCCESS");
		// Once the friend is removed, poll must find the removal failure as the very next event,
		// so getFriendData with no friends may queue no listener call ahead of it.
		mAccountManager.getFriendData(0);
		mAccountManager.removeTalriraFriend(bob);
		assertEquals("event REMOVE_TALRIRA_FRIEND_FAIL", mEvents.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void dataSlotsAreWrittenFetchedAndDeleted() throws Exception {
		String guid = logIn("ann@example.com");
		mAccountManager.updatePublicData(0, "public text");
		// A "+" has to come back as "+", not as a space.
		mAccountManager.updatePrivateData(1, "private + text");
		mAccountManager.commitData();
		await("write true");
		mAccountManager.fetchPublicData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " public text");
		mAccountManager.fetchPrivateData(1);
		await("read DATA_SLOT_TYPE_PRIVATE 1 " + guid + " private + text");

		// Deletions are staged like updates and only go out on commitData. Afterwards both slots
		// read back empty.
		mAccountManager.deletePublicData(0);
		mAccountManager.deletePrivateData(1);
		mAccountManager.commitData();
		await("write true");
		mAccountManager.fetchPublicData(0);
		await("read DATA_SLOT_TYPE_PUBLIC 0 " + guid + " ");
		mAccountManager.fetchPrivateData(1);
		await("read DATA_SLOT_TYPE_PRIVATE 1 " + guid + " ");
	}

	@Test
	public void testWindowValidatesTheDeviceWithTheCodeTyped() throws Exception {
		mAccountManager.registerEmail("ann@example.com");
		await("event EMAIL_REGISTER_SUCCESS");
		// Building a TestWindow shows a popup whose content is the TableLayout fetched next; the
		// AdManager is given a plain layout and nulls.
		TestWindow window = new TestWindow(mActivity.getWindow().getDecorView(), new AdManager(mActivity, new RelativeLayout(mActivity), null, null), mAccountManager, null);
		TableLayout table = (TableLayout) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
		((RadioButton) table.findViewById(101)).setChecked(true);
		((EditText) ((TableRow) table.getChildAt(3)).getChildAt(0)).setText(mServer.getActivationCode("ann@example.com"));
		table.getChildAt(1).performClick();
		await("login TALRIRA " + AccountManager.NOTIFICATION_LOGGED_IN);
		until(talriraConnected(true));
		window.dismiss();
	}

	@Test
	public void testWindowIgnoresAReadWithoutSlotAndMovesWhenDragged() throws Exception {
		TestWindow window = new TestWindow(mActivity.getWindow().getDecorView(), new AdManager(mActivity, new RelativeLayout(mActivity), null, null), mAccountManager, null);
		TableLayout table = (TableLayout) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
		((RadioButton) table.findViewById(102)).setChecked(true);
		table.getChildAt(1).performClick();
		// The click's posted work has to run before the drag is sent.
		shadowOf(Looper.getMainLooper()).idle();
		View root = table.getRootView();
		// The press is at (5, height - 1), inside the table's bottom row. After a move to (40,
		// 60), the window's layout params must hold x = 40 and y = 60.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, table.getHeight() - 1, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 60, 0));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
		assertEquals(40, params.x);
		assertEquals(60, params.y);
		window.dismiss();
	}

	@Test
	public void mailboxShowsOnceItsPageHasLoaded() throws Exception {
		// Without a focused view the mailbox cannot be shown; once there is one, it can.
		assertFalse(new MailBoxWindow(mActivity).show());
		View focus = new View(mActivity);
		mActivity.setContentView(focus);
		shadowOf(mActivity).setCurrentFocus(focus);
		PopupWindow popup = showMailbox();
		assertTrue(popup.isTouchable());
		// A dismissed mailbox can be shown again.
		popup.dismiss();
		// After dismissal, show builds a new popup instead of reusing the dismissed one.
		assertNotSame(popup, showMailbox());
		shadowOf(mActivity.getApplication()).getLatestPopupWindow().dismiss();
	}

	/**
	 * Robolectric loads no page, so onPageFinished is called by hand on the WebView's client.
	 * mWebView is read by reflection with a null target, which works only because the field is
	 * static.
	 */
	private PopupWindow showMailbox() throws Exception {
		assertTrue(new MailBoxWindow(mActivity).show());
		Field field = MailBoxWindow.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		WebView page = (WebView) field.get(null);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		PopupWindow popup = shadowOf(mActivity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, page.getVisibility());
		return popup;
	}

	/**
	 * Registers, activates with the code the server issued for that email, and waits for both the
	 * login event and the connected flag. It returns the stored global guid, which tests use as
	 * the player's id.
	 */
	private String logIn(String email) throws Exception {
		mAccountManager.registerEmail(email);
		await("event EMAIL_REGISTER_SUCCESS");
		mAccountManager.validateDevice(mServer.getActivationCode(email));
		await("login TALRIRA " + AccountManager.NOTIFICATION_LOGGED_IN);
		until(talriraConnected(true));
		return Utils.getValueString(mActivity, "global_guid", "");
	}

	private Callable<Boolean> talriraConnected(final boolean connected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return mAccountManager.isTalriraConnected() == connected;
			}
		};
	}

	private ShadowActivity.IntentForResult startedForResult() throws Exception {
		// A one-element array lets the anonymous Callable hand the found intent back to this
		// method.
		final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		until(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(mActivity).getNextStartedActivityForResult()) != null;
			}
		});
		return started[0];
	}

	/**
	 * Skips other listener calls until the expected one comes, for up to five seconds.
	 */
	private void await(String expected) throws Exception {
		// The wait is 500 polls of 10 ms, about five seconds. Events skipped on the way are lost,
		// so a later await cannot match them, and the failure message lists what was still queued.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String event = mEvents.poll(10, TimeUnit.MILLISECONDS);
			if (expected.equals(event)) {
				return;
			}
		}
		fail("no " + expected + ", left: " + mEvents);
	}

	/**
	 * The condition is checked before each idle and sleep, so one that already holds returns at
	 * once; the limit is 500 rounds of 10 ms.
	 */
	private static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			if (condition.call()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		fail("condition not met in time");
	}
}
