/*
 * Runs the splash activity in Robolectric against an AdServer on a free local port, checking
 * layout choice, animations, taps, the back key and the swipe. Server and request threads run in
 * real time while the main looper moves only when a test idles it, so waits go through until,
 * which sleeps and idles in turn, and progress, which steps tick by tick. serve repoints the
 * static AdController.serverUrl, which later tests share, and each test's server is stopped
 * afterwards.
 */
package com.appflood;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appflood.core.AdController;
import com.appflood.core.TaskRunner;
import com.appflood.view.AdCardView;
import com.appflood.view.TitleCardView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {
	/**
	 * The cases below show the narrow portrait screen getting two small banners where the wide one
	 * gets three or six.
	 */
	static final String NARROW = "w480dp-h800dp-port-mdpi", WIDE = "w720dp-h1280dp-port-mdpi";
	AdServer server;

	/** Frames then run only as the tests move the clock, so the clock moves only with them. */
	@Before
	public void pauseFrames() {
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * Port 0 leaves the choice to the server, read back through port(); lateSettingsBuildTheAds
	 * passes a delay of 1500 so the settings arrive after the 60% tick.
	 */
	void serve(int splashType, long settingsDelay) throws Exception {
		server = new AdServer(0, splashType, settingsDelay);
		AdController.serverUrl = "http://127.0.0.1:" + server.port();
	}

	static AFSplashScreenActivity open(boolean portrait, int topColor) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFSplashScreenActivity.class)
				.putExtra("isFull", false).putExtra("isPortrait", portrait).putExtra("top_color", topColor)
				.putExtra("bottom_color", 0).putExtra("text_color", 0xff112233);
		return Robolectric.buildActivity(AFSplashScreenActivity.class, intent).setup().get();
	}

	/**
	 * Advances the paused main looper's clock by the given time and runs each task that falls due.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the ticks up to the one at which the bar reaches the given time (2400 is its 60%), and stops right after it. */
	static void progress(AFSplashScreenActivity splash, int elapsed) {
		// Takes whole TICK_DELAY steps while one more still fits before the target, then 1 ms
		// steps, so the loop ends at the first tick at or past the target rather than up to a tick
		// later.
		while (splash.elapsed < elapsed)
			idle(splash.elapsed + AFSplashScreenActivity.TICK_DELAY < elapsed ? AFSplashScreenActivity.TICK_DELAY : 1);
	}

	/** Moves the main looper's clock with real time, which the server and the timers use, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds of real time at most; each pass sleeps 10 ms and moves the looper 10 ms, so
		// the two clocks move about together.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(10);
		}
	}

	/** Opens the splash against a server that answers splashType, past the 60% tick. */
	AFSplashScreenActivity withAds(int splashType, String qualifiers, boolean portrait) throws Exception {
		RuntimeEnvironment.setQualifiers(qualifiers);
		serve(splashType, 0);
		AFSplashScreenActivity splash = open(portrait, 0);
		// Connected means the settings were parsed, so the tick at 2400 finds the layout already
		// picked.
		until(AppFlood::isConnected);
		progress(splash, 2400);
		return splash;
	}

	static AdCardView card(AFSplashScreenActivity splash, int index) throws InterruptedException {
		AFBannerView banner = (AFBannerView) splash.adContainer.getChildAt(index);
		// Waits for the card to replace the loading text, be laid out and hold its image, which
		// comes by a second request after the ad's JSON.
		until(() -> banner.getChildAt(0) instanceof AdCardView && banner.getChildAt(0).getWidth() > 0
				&& field(banner.getChildAt(0), "image") != null);
		return (AdCardView) banner.getChildAt(0);
	}

	static Object field(Object target, String name) {
		try {
			// Looked up on AdCardView, where the fields are declared, so it reads them from any
			// card subclass.
			Field f = AdCardView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Bitmap draw(View view) {
		// The view must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void opensWithExtrasIconNameProgressAndFrames() throws Exception {
		serve(0, 0);
		// Cleared first so the count below holds only what this splash put there.
		TaskRunner.getCache().clear();
		AFSplashScreenActivity splash = open(true, 0xffaa0000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, splash.getRequestedOrientation());
		assertEquals(0xffaa0000, ((ColorDrawable) splash.topLayout.getBackground()).getColor());
		assertEquals(0xff343434, ((ColorDrawable) splash.rootLayout.getChildAt(1).getBackground()).getColor());
		assertEquals(0xff112233, splash.appNameText.getCurrentTextColor());
		assertEquals("Host App", splash.appNameText.getText().toString());
		assertNotNull(splash.iconImage.getDrawable());
		assertEquals("Welcome!", splash.welcomeText.getText().toString());
		assertEquals(View.VISIBLE, splash.progressBar.getVisibility());
		assertEquals(22, TaskRunner.getCache().size());
		for (byte[] frame : TaskRunner.getCache().values())
			assertTrue(frame.length > 0);
	}

	@Test
	public void layoutSlidesBandInDropsBannersThenShowsSlider() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		// Type 0 on the narrow screen gives two small banners, and the slider stays hidden until
		// the bar ends.
		assertEquals(AFSplashScreenActivity.ShowType.SMALL_TWO_AD, splash.showType);
		assertEquals(2, splash.adContainer.getChildCount());
		assertEquals(View.GONE, splash.slideLayout.getVisibility());
		// The band slides until its top margin reaches 0; the banners become visible after it, and
		// at 4200 the slider takes the bar's place.
		until(() -> ((RelativeLayout.LayoutParams) splash.topLayout.getLayoutParams()).topMargin == 0);
		until(() -> splash.adContainer.getVisibility() == View.VISIBLE);
		progress(splash, 4200);
		assertEquals(View.GONE, splash.progressBar.getVisibility());
		assertEquals(View.VISIBLE, splash.slideLayout.getVisibility());
	}

	@Test
	public void serverTypeAndScreenPickTheLayout() throws Exception {
		// Each row holds the server's splashType, qualifiers, portrait, the expected layout and
		// the banner types in order; type 3 falls back to two small ads on the narrow screen and
		// to three on the landscape one.
		Object[][] cases = { { 3, NARROW, true, "SMALL_TWO_AD", "23 23" },
				{ 0, WIDE, true, "LARGE_THREE_AD", "23 23 24" }, { 2, WIDE, true, "LARGE_SIX_AD", "23 23 23 23 23 23" },
				{ 3, "w1280dp-h800dp-land-mdpi", false, "LARGE_THREE_AD", "23 23 24" },
				{ 2, "w1280dp-h800dp-land-mdpi", false, "LARGE_SIX_AD", "23 23 23 23 23 23" } };
		for (Object[] c : cases) {
			AFSplashScreenActivity splash = withAds((Integer) c[0], (String) c[1], (Boolean) c[2]);
			assertEquals(c[3], splash.showType.name());
			StringBuilder types = new StringBuilder();
			for (int i = 0; i < splash.adContainer.getChildCount(); i++)
				types.append(i > 0 ? " " : "").append(((AFBannerView) splash.adContainer.getChildAt(i)).getType());
			assertEquals(c[4], types.toString());
			View last = splash.adContainer.getChildAt(splash.adContainer.getChildCount() - 1);
			until(() -> last.getWidth() > 0);
			assertEquals(c[4].toString().endsWith("24") ? splash.largeAdWidth : splash.smallAdWidth, last.getWidth());
			// Each case finishes its splash and stops its server before withAds starts the next.
			splash.finish();
			server.stop();
		}
	}

	@Test
	public void fullscreenOnWidePortraitHidesBandAndSlider() throws Exception {
		AFSplashScreenActivity splash = withAds(3, WIDE, true);
		assertEquals(AFSplashScreenActivity.ShowType.LARGE_FULLSCREEN_AD, splash.showType);
		assertEquals(22, ((AFBannerView) splash.adContainer.getChildAt(0)).getType());
		// Fullscreen hides the band, and the slider stays hidden past 4200.
		assertEquals(View.GONE, splash.topLayout.getVisibility());
		progress(splash, 4200);
		assertEquals(View.GONE, splash.slideLayout.getVisibility());
	}

	@Test
	public void lateSettingsBuildTheAds() throws Exception {
		serve(0, 1500);
		AFSplashScreenActivity splash = open(true, 0);
		progress(splash, 2400);
		// At 2400 the splash is ready for ads but has none, since the settings are still held
		// back; they build the two banners when they arrive.
		assertTrue(splash.adReady);
		assertNull(splash.adContainer);
		until(() -> splash.adContainer != null);
		assertEquals(2, splash.adContainer.getChildCount());
	}

	@Test
	public void settingsAfterTheTickBuiltTheAdsBuildNoMore() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		RelativeLayout ads = splash.adContainer;
		int children = splash.rootLayout.getChildCount();
		// Fires the registered AdController listener again by reflection; the container and the
		// root's child count must stay the same, so a second onLoaded builds nothing.
		Field listener = AdController.class.getDeclaredField("listener");
		listener.setAccessible(true);
		((AdController.Listener) listener.get(null)).onLoaded();
		idle(100);
		assertSame(ads, splash.adContainer);
		assertEquals(children, splash.rootLayout.getChildCount());
	}

	@Test
	public void offlineBuildsNoAdsAndShowsSlider() throws Exception {
		serve(0, 0);
		// Stopping the server before the splash opens makes the settings request fail; 300 ms of
		// real time lets its thread finish.
		server.stop();
		server = null;
		AFSplashScreenActivity splash = open(true, 0);
		Thread.sleep(300);
		progress(splash, 4200);
		assertFalse(AppFlood.isConnected());
		assertNull(splash.adContainer);
		assertEquals(View.GONE, splash.progressBar.getVisibility());
		assertEquals(View.VISIBLE, splash.slideLayout.getVisibility());
	}

	@Test
	public void bannerShowsItsAdAndTapReplacesItInPlace() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		// Right after the tick the second banner still holds the loading text.
		assertTrue(((AFBannerView) splash.adContainer.getChildAt(1)).getChildAt(0) instanceof TextView);
		// Both banners ask for their ad at once, so either may get the inventory's second one.
		int i = "Green Garden".equals(field(card(splash, 0), "title")) ? 0 : 1;
		AFBannerView banner = (AFBannerView) splash.adContainer.getChildAt(i);
		AdCardView card = card(splash, i);
		assertTrue(card instanceof TitleCardView);
		assertEquals("Green Garden", field(card, "title"));
		assertEquals("Grow a garden one seed at a time", field(card, "description"));
		// Redraws until one pixel reaches its expected color, then checks a second pixel.
		until(() -> draw(card).getPixel(290, 200) == 0xff1e8e3e);
		assertEquals(0xff2e9e4f, draw(card).getPixel(100, 60));

		card.performClick();
		// The tap swaps in a new banner at the same index, with id 8765 plus the index and type
		// 23, which loads the next ad.
		AFBannerView replacement = (AFBannerView) splash.adContainer.getChildAt(i);
		assertNotSame(banner, replacement);
		assertEquals(8765 + i, replacement.getId());
		assertEquals(23, replacement.getType());
		assertEquals("Blue Puzzle", field(card(splash, i), "title"));
	}

	@Test
	public void fullscreenTapAndBackClose() throws Exception {
		AFSplashScreenActivity splash = withAds(3, WIDE, true);
		// A fullscreen card tap finishes the splash; a fresh splash then takes the back key, which
		// is consumed and also finishes it.
		card(splash, 0).performClick();
		assertTrue(splash.isFinishing());

		splash = withAds(3, WIDE, true);
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backDoesNotCloseOutsideFullscreen() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		// Outside fullscreen, back is still consumed but leaves the splash open.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());
	}

	static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	@Test
	public void swipePastHalfClosesAndReports() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		progress(splash, 4200);
		// Set to 1 so the close can be seen resetting it to 0.
		AdController.splashState = 1;
		touch(splash.slideLayout, MotionEvent.ACTION_DOWN, 10);
		// The drag counts from the down point: on the 480 px-wide narrow mdpi screen, half is 240,
		// so a move to 100 is 90 px and under it, and a move to 300 is 290 px and past it.
		touch(splash.slideLayout, MotionEvent.ACTION_MOVE, 100);
		assertFalse(splash.isFinishing());
		touch(splash.slideLayout, MotionEvent.ACTION_MOVE, 300);
		assertTrue(splash.isFinishing());
		assertEquals(0, AdController.splashState);
		// The close report goes out on a background request, so it is waited for; the show report
		// came earlier.
		until(() -> server.log.contains("GET /stats?event=close&type=257"));
		assertTrue(server.log.contains("GET /stats?event=show&type=257"));
	}

	@Test
	public void shortDragSpringsBack() throws Exception {
		AFSplashScreenActivity splash = withAds(0, NARROW, true);
		progress(splash, 4200);
		// The root's parent is what scrolls: a 90 px drag to the right shows as a scroll of -90.
		View content = (View) splash.rootLayout.getParent();
		touch(splash.slideLayout, MotionEvent.ACTION_DOWN, 10);
		touch(splash.slideLayout, MotionEvent.ACTION_MOVE, 100);
		assertEquals(-90, content.getScrollX());
		touch(splash.slideLayout, MotionEvent.ACTION_UP, 100);
		// Release springs the content back over time, so it is waited for; the 5 px drag below
		// springs back the same way without closing.
		until(() -> content.getScrollX() == 0);
		touch(splash.slideLayout, MotionEvent.ACTION_DOWN, 10);
		touch(splash.slideLayout, MotionEvent.ACTION_MOVE, 15);
		assertEquals(-5, content.getScrollX());
		touch(splash.slideLayout, MotionEvent.ACTION_UP, 15);
		until(() -> content.getScrollX() == 0);
		assertFalse(splash.isFinishing());
	}
}
