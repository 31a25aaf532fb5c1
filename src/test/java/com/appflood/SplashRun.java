/*
 * Works in real time with frames paused, waiting through SplashTest's until, which sleeps and
 * moves the main looper's clock in small steps, and through settle, shown and save below. Each
 * wait targets a state the splash reaches on its own, so the steps run in order: ads laid out,
 * screenshot, tap, wait for the new cards, screenshot, swipe.
 */
package com.appflood;

import static com.appflood.SplashTest.until;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.appflood.core.AdController;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Opens the splash in Robolectric against a running ad server (the README's run command, not part
 * of the test suite): it waits for the ads, saves target/splash.png, taps the first ad, saves
 * target/splash-tapped.png, then swipes the slider to close.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashRun {

	@Test
	public void run() throws Exception {
		// The server system property replaces the base URL that AdController and every HttpRequest
		// build on; without it the default stays.
		AdController.serverUrl = System.getProperty("server", AdController.serverUrl);
		boolean portrait = Boolean.parseBoolean(System.getProperty("portrait", "true"));
		// A qualifiers property wins; otherwise portrait picks a 720x1280dp portrait mdpi screen
		// and landscape the same screen turned.
		RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", portrait ? "w720dp-h1280dp-port-mdpi" : "w1280dp-h720dp-land-mdpi"));
		ShadowChoreographer.setPaused(true);
		// Boolean.getBoolean reads the system property full, so isFull is false unless -Dfull=true
		// is given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFSplashScreenActivity.class)
				.putExtra("isFull", Boolean.getBoolean("full")).putExtra("isPortrait", portrait);
		AFSplashScreenActivity splash = Robolectric.buildActivity(AFSplashScreenActivity.class, intent).setup().get();
		// Waits for more than 4000 ms of splash time, and then either no ad container at all, as
		// when offline, or every banner showing a laid-out card.
		until(() -> splash.elapsed > 4000 && (splash.adContainer == null || shown(splash.adContainer)));
		settle();
		System.out.println("splash: app " + splash.appNameText.getText() + ", connected " + AppFlood.isConnected()
				+ ", layout " + splash.showType + ", banners " + (splash.adContainer == null ? 0 : splash.adContainer.getChildCount())
				+ ", slider " + (splash.slideLayout.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		save(splash, "target/splash.png");
		if (splash.adContainer != null) {
			ViewGroup banner = (ViewGroup) splash.adContainer.getChildAt(0);
			// Once shown, a banner's card is its only child, because setSize removes all views
			// before adding it, so the click reaches the card's listener.
			banner.getChildAt(0).performClick();
			System.out.println("splash: tapped the first ad" + (splash.isFinishing() ? ", closed" : ""));
			if (splash.isFinishing())
				return;
			// A tap that leaves the splash open can swap in new banners, whose cards must load
			// again before the next screenshot.
			until(() -> shown(splash.adContainer));
			settle();
			save(splash, "target/splash-tapped.png");
		}
		long now = SystemClock.uptimeMillis();
		// Offsets of 0, a third, two thirds and four thirds of the screen width, the first a down
		// and the rest moves at y 10, so the drag ends past the right edge.
		for (float x : new float[] { 0, splash.screenWidth / 3, splash.screenWidth * 2 / 3, splash.screenWidth * 4 / 3 })
			splash.slideLayout.dispatchTouchEvent(MotionEvent.obtain(now, now, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 10, 0));
		System.out.println("splash: swiped right, " + (splash.isFinishing() ? "closed" : "still open"));
		Thread.sleep(500);
	}

	/** Gives the images a second to arrive, then lets the falls end. */
	static void settle() throws Exception {
		// until moves the looper along with one second of real time, then 3500 ms more of looper
		// time runs at once.
		long end = System.currentTimeMillis() + 1000;
		until(() -> System.currentTimeMillis() > end);
		SplashTest.idle(3500);
	}

	/** Every banner shows its ad card, laid out. */
	static boolean shown(ViewGroup ads) {
		for (int i = 0; i < ads.getChildCount(); i++) {
			View card = ((ViewGroup) ads.getChildAt(i)).getChildAt(0);
			// An empty container passes, since the loop never runs.
			if (!(card instanceof com.appflood.view.AdCardView) || card.getWidth() == 0)
				return false;
		}
		return true;
	}

	/** Robolectric draws at drawing time 0, which would put the ended entrance falls back at their start. */
	static void save(AFSplashScreenActivity splash, String file) throws Exception {
		for (int i = 0; splash.adContainer != null && i < splash.adContainer.getChildCount(); i++)
			splash.adContainer.getChildAt(i).clearAnimation();
		View root = splash.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("splash: saved " + file);
	}
}
