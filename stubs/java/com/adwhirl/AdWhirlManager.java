// Stand-in for the AdWhirl SDK's AdWhirlManager: no ad networks and no config download; it only
// keeps the settings and the rollover count the app touches.
package com.adwhirl;

public class AdWhirlManager {

	static long configExpireTimeout;
	int rollovers;

	public static void setConfigExpireTimeout(long timeout) {
		// Only stored here; AdWhirl uses it to decide when its cached network config is fetched
		// again.
		configExpireTimeout = timeout;
	}

	public void resetRollover() {
		rollovers = 0;
	}
}
