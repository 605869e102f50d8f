// Stand-in for the Supersonic logger.
package com.supersonic.mediationsdk.logger;

public class SupersonicLogger {
	public enum SupersonicTag {}
}
