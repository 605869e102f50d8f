// Stand-in for the Supersonic error.
package com.supersonic.mediationsdk.logger;

public class SupersonicError {}
