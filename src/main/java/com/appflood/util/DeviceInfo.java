package com.appflood.util;

import android.os.Build;

/**
 * Facts about the device the splash runs on.
 */
public final class DeviceInfo {
	/** The running SDK level. */
	public static final int sdkVersion = Build.VERSION.SDK_INT;
}
