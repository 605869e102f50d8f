package com.talrira.hcr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandinBillingService;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AccountServer;

/**
 * Starts the program: the stand-in servers, then AppActivity under Robolectric, lets the SDKs run for a
 * few seconds and prints the log. Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	static StandinBillingService sStore;
	private static AccountServer sAccountServer;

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
			sAccountServer = new AccountServer(18081, "hcr2");
		Application app = RuntimeEnvironment.getApplication();
		sStore = new StandinBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "StandinBillingService"), sStore);
		return Robolectric.buildActivity(AppActivity.class).setup().get();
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
