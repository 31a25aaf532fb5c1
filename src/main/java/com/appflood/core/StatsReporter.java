package com.appflood.core;

import android.net.Uri;

import com.appflood.net.HttpRequest;
import com.appflood.util.Logger;

import java.util.Map;

/**
 * Sends the splash's events to the ad server's stats path.
 */
public final class StatsReporter {
	private static final StatsReporter instance = new StatsReporter();

	public static StatsReporter getInstance() {
		return instance;
	}

	/**
	 * @param shown true when the ads are shown, false when the splash closes.
	 */
	public void report(boolean shown, int type) {
		report(shown, Logger.toMap("type", type));
	}

	public void report(boolean shown, Map<String, Object> values) {
		Uri.Builder uri = Uri.parse(AdController.serverUrl + "/stats").buildUpon()
				.appendQueryParameter("event", shown ? "show" : "close");
		for (Map.Entry<String, Object> value : values.entrySet())
			uri.appendQueryParameter(value.getKey(), String.valueOf(value.getValue()));
		new HttpRequest(uri.build().toString(), (byte) 0).start();
	}
}
