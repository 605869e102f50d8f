/*
 * Checks that a map of event values sent through OmniataStatistics reaches a local AdServer as one
 * GET request with form-encoded values, read back from the server's request log.
 */
package com.talrira.fsadsdk.statistics;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class OmniataStatisticsTest {

	/** The stand-in ad server stands in for the event server here: it logs every request. */
	@Test
	public void eventReachesTheServerWithItsValuesEncoded() throws Exception {
		AdServer server = new AdServer(0, "stubs/standin/ad-server.json");
		server.start();
		try {
			HashMap<String, String> event = new HashMap<String, String>();
			event.put("om_event_type", "level up&a=b");
			new OmniataStatistics("http://127.0.0.1:" + server.getPort()).sendEvent(event);
			// A space becomes "+", "&" becomes "%26" and "=" becomes "%3D", so "level up&a=b"
			// stays one value and does not split into a second parameter.
			assertEquals("[GET event?om_event_type=level+up%26a%3Db ]", server.getRequests().toString());
		} finally {
			server.stop();
		}
	}
}
