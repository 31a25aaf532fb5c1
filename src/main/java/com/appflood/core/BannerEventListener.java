package com.appflood.core;

import android.view.View;

/**
 * Told by a banner when its ad is tapped.
 */
public interface BannerEventListener {
	void onBannerViewClick(View banner);
}
