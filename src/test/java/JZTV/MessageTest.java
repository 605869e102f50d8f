/*
 * Runs Message.Start on the Robolectric application and checks that it shows four toasts, the
 * latest of which has the expected text once trimmed.
 */
package JZTV;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Test
	public void startShowsFourToasts() {
		Message.Start(RuntimeEnvironment.getApplication());
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("* * * Enjoy Mod! * * *", ShadowToast.getTextOfLatestToast().trim());
	}
}
