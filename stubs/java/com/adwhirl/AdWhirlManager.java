// Stand-in for the AdWhirl SDK: holds the config expiry; no network.
package com.adwhirl;

public class AdWhirlManager {
	static long configExpireTimeout;

	public static void setConfigExpireTimeout(long timeout) {
		configExpireTimeout = timeout;
	}
}
