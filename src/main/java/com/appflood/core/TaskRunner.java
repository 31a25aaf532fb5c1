/*
 * Posts tasks to one handler on the main looper, at once or after a delay, tells whether the
 * caller is on that looper, and shares one map of byte arrays by key.
 */
package com.appflood.core;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs work on the main looper and holds the shared in-memory cache.
 */
public final class TaskRunner {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Concurrent, so request threads and the main thread may use it together.
	 */
	private static final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

	public static void runOnUiThread(Runnable task) {
		handler.post(task);
	}

	public static void postDelayed(Runnable task, long delay) {
		handler.postDelayed(task, delay);
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static Map<String, byte[]> getCache() {
		return cache;
	}
}
