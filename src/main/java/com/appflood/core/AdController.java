package com.appflood.core;

import com.appflood.AppFlood;
import com.appflood.net.HttpRequest;

import org.json.JSONObject;

/**
 * Asks the ad server for the splash settings and holds what it answered.
 */
public final class AdController {
	public interface Listener {
		void onLoaded();
	}

	/** The ad server's base URL; the host app or a test points it elsewhere. */
	public static String serverUrl = "http://127.0.0.1:8800";
	/** Path of the download-button image on the ad server. */
	public static String downloadButtonPath = "/download.png";
	/** The layout the server picked: 0 two small ads, 1 three, 2 six, 3 fullscreen. */
	public static int splashType = 0;
	public static int splashState = 0;

	private static Listener listener;

	/**
	 * Registers the listener and asks the server for the splash settings. The listener hears
	 * onLoaded once splashType holds the answer.
	 */
	public static void setListener(Listener l) {
		listener = l;
		AppFlood.setConnected(false);
		HttpRequest request = new HttpRequest(serverUrl + "/splash", (byte) 0);
		request.setListener(new HttpRequest.Listener() {
			@Override
			public void onFinished(HttpRequest r) {
				try {
					splashType = new JSONObject(new String(r.getData())).getInt("splashType");
				} catch (Exception e) {
					onFailed(r, 0);
					return;
				}
				AppFlood.setConnected(true);
				if (listener != null)
					listener.onLoaded();
			}

			@Override
			public void onFailed(HttpRequest r, int status) {
				AppFlood.setConnected(false);
			}
		});
		request.start();
	}
}
