package com.appflood;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Window;

public final class AFListActivity {

	/**
	 * @return the window's title-bar height: the content's top less the status bar; 0 while the
	 *         window is not yet laid out.
	 */
	public static int getTitleBarHeight(Activity activity) {
		Window window = activity.getWindow();
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		int height = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - frame.top;
		return height > 0 ? height : 0;
	}
}
