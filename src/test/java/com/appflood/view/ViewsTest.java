/*
 * Tests single views and helpers apart from the splash: AnimatedImageView from a served GIF and
 * from given frames, TitleCardView's redraw when its button image comes late, GifDecoder's result
 * codes, ProgressLayout's bar width and HttpRequest's failure status. Network cases use an
 * AdServer or a JDK HttpServer on a free local port and wait in real time, since requests run on
 * their own threads.
 */
package com.appflood.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.appflood.SplashTest;
import com.appflood.core.AdController;
import com.appflood.net.HttpRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	/**
	 * Draws in software into a 32x32 bitmap and reads the center; the tests show each draw of an
	 * AnimatedImageView moving on to its next frame.
	 */
	static int drawCenter(View view) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(16, 16);
	}

	@Test
	public void animatedImageViewLoadsTheGifAndCyclesItsFrames() throws Exception {
		AdServer server = new AdServer(0, 0, 0);
		try {
			AdController.serverUrl = "http://127.0.0.1:" + server.port();
			AnimatedImageView view = new AnimatedImageView(RuntimeEnvironment.getApplication());
			view.layout(0, 0, 32, 32);
			view.loadUrl("/images/slider.gif");
			long end = System.currentTimeMillis() + 10000;
			int first;
			// The center reads 0 until the GIF has loaded, so this polls for up to ten seconds.
			while ((first = drawCenter(view)) == 0 && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertEquals(0xffe53935, first);
			// Three frames in turn, and the fourth draw is back at the first.
			assertEquals(0xff43a047, drawCenter(view));
			assertEquals(0xff1e88e5, drawCenter(view));
			assertEquals(0xffe53935, drawCenter(view));
			assertTrue(server.log.contains("GET /images/slider.gif"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void animatedImageViewDrawsASingleFrameOverAndOver() {
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xffe53935);
		AnimatedImageView view = new AnimatedImageView(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 32, 32);
		// With a single frame, each draw shows it again.
		view.setFrames(new Bitmap[] { red });
		assertEquals(0xffe53935, drawCenter(view));
		assertEquals(0xffe53935, drawCenter(view));
	}

	@Test
	public void titleCardRedrawsWhenItsButtonImageArrives() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				// Each request blocks here until the latch opens, so the button image arrives only
				// after the card has been drawn and its invalidated flag cleared.
				release.await();
			} catch (InterruptedException e) {
				return;
			}
			// A relative path, resolved against the working directory the tests run in.
			byte[] png = Files.readAllBytes(Path.of("stubs/images/download.png"));
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		slow.start();
		try {
			AdController.serverUrl = "http://127.0.0.1:" + slow.getAddress().getPort();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// Scale 1 and inset 0, the two values AFBannerView passes as ratio and inset.
			TitleCardView card = new TitleCardView(activity, 1, 0);
			activity.setContentView(card);
			// Runs the pending layout and first draw, so the flag cleared next can only be set
			// again by the late image.
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(card).clearWasInvalidated();
			release.countDown();
			SplashTest.until(() -> shadowOf(card).wasInvalidated());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void gifDecoderReadsFramesAndReportsBadOrMissingInput() throws Exception {
		GifDecoder decoder = new GifDecoder();
		byte[] gif = Files.readAllBytes(Path.of("stubs/images/slider.gif"));
		// 0 means decoded; the sample holds three frames, and an index past the end gives null.
		assertEquals(0, decoder.decode(new ByteArrayInputStream(gif)));
		assertEquals(3, decoder.frames.size());
		assertEquals(0xff43a047, decoder.getFrame(1).getPixel(5, 5));
		assertNull(decoder.getFrame(3));
		// a stream that hands out a few bytes a read, as a network stream may
		assertEquals(0, decoder.decode(new ByteArrayInputStream(gif) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 4));
			}
		}));
		// Decoding again on the same decoder still gives three, so a new decode replaces the old
		// frames.
		assertEquals(3, decoder.frames.size());

		// Input that is not a GIF gives 1 and leaves no frames, a file cut after 40 bytes also
		// gives 1, and null input gives 2.
		assertEquals(1, decoder.decode(new ByteArrayInputStream("PNG not a gif".getBytes())));
		assertNull(decoder.getFrame(0));
		byte[] cut = java.util.Arrays.copyOf(gif, 40);
		assertEquals(1, decoder.decode(new ByteArrayInputStream(cut)));
		assertEquals(2, decoder.decode(null));
	}

	@Test
	public void progressBarWidthFollowsProgressAndStopsAtOne() {
		ProgressLayout progress = new ProgressLayout(RuntimeEnvironment.getApplication());
		progress.setLayoutParams(new RelativeLayout.LayoutParams(200, 5));
		View bar = progress.getChildAt(1);
		progress.setProgress(0.25f);
		// 0.25 of the 200 px width is 50; 1.5 stops at the full 200.
		assertEquals(50, bar.getLayoutParams().width);
		progress.setProgress(1.5f);
		assertEquals(200, bar.getLayoutParams().width);
	}

	@Test
	public void httpRequestFailsWithTheStatusOnNotFound() throws Exception {
		AdServer server = new AdServer(0, 0, 0);
		try {
			AtomicInteger failed = new AtomicInteger();
			CountDownLatch done = new CountDownLatch(1);
			// The server answers 404 for this path; HttpRequest keeps data only on 200, so
			// onFailed gets 404 and getData stays null.
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.port() + "/images/none.png", (byte) 0);
			request.setListener(new HttpRequest.Listener() {
				public void onFinished(HttpRequest r) {
					done.countDown();
				}

				public void onFailed(HttpRequest r, int status) {
					failed.set(status);
					done.countDown();
				}
			});
			request.start();
			// The listener runs on the request's own thread, so the latch waits up to ten seconds.
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals(404, failed.get());
			assertNull(request.getData());
		} finally {
			server.stop();
		}
	}
}
