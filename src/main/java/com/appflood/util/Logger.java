package com.appflood.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging and small helpers shared by the splash and its views.
 */
public final class Logger {
	private static final String TAG = "AppFlood";

	/**
	 * Logs the place it was called from.
	 */
	public static void log() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void error(Throwable t, String message) {
		Log.e(TAG, message, t);
	}

	/**
	 * @return size times scale, truncated: 55 at scale 1.5 gives 82.
	 */
	public static int scaleSize(int size, float scale) {
		return (int) (size * scale);
	}

	/**
	 * @return the resource id of the host app's icon.
	 */
	public static int getAppIcon(Context context) {
		return context.getApplicationInfo().icon;
	}

	/**
	 * @return the host app's label.
	 */
	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static Map<String, Object> toMap(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}
}
