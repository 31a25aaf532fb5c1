package com.appflood;

/**
 * The library's state as the host app sees it.
 */
public final class AppFlood {
	private static volatile boolean connected = false;

	/**
	 * @return true once the ad server has answered with the splash settings; false offline or when
	 *         the server is down.
	 */
	public static boolean isConnected() {
		return connected;
	}

	public static void setConnected(boolean connected) {
		AppFlood.connected = connected;
	}
}
