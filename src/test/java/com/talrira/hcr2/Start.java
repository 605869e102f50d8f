package com.talrira.hcr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.StandinBillingService;
import com.talrira.fsadsdk.advertising.AdManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.AccountServer;
import standin.AdServer;

/**
 * Starts the program: the stand-in servers, then AppActivity under Robolectric, lets the SDKs run for a
 * few seconds and prints the log. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static StandinBillingService sStore;
	private static AccountServer sAccountServer;
	private static AdServer sAdServer;

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		launch();
		until(() -> false, 5000);
	}

	// the servers start once a run; the billing stand-in is bound for each launch
	static AppActivity launch() throws Exception
	{
		if (sAccountServer == null)
		{
			sAccountServer = new AccountServer(18081, "hcr2");
			sAdServer = new AdServer(18080, "stubs/standin/ad-server.json");
			sAdServer.start();
		}
		// the ad SDK keeps its thread's handler and state in statics: a launch starts them afresh, as a new process would
		Field handler = AdManager.class.getDeclaredField("mHandler"), state = AdManager.class.getDeclaredField("mAdManagerState");
		handler.setAccessible(true);
		state.setAccessible(true);
		if (handler.get(null) != null)
			((Handler) handler.get(null)).getLooper().quit();
		handler.set(null, null);
		state.set(null, AdManager.AdManagerState.NOT_INITIALIZED);

		Application app = RuntimeEnvironment.getApplication();
		sStore = new StandinBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "StandinBillingService"), sStore);
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		// Robolectric's getCurrentFocus answers only what it is told: the game's view has the focus
		shadowOf(controller.get()).setCurrentFocus(controller.get().findViewById(R.id.ad_layout));
		return controller.start().postCreate(null).resume().visible().get();
	}

	// runs the main looper until done, or for at most ms
	static boolean until(Callable<Boolean> done, int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
		}
		return false;
	}
}
