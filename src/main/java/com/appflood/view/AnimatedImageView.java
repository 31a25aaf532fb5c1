/*
 * Shows an animated image centred and scaled to fit, moving one frame forward each time it draws.
 * Frames come from a bitmap array passed to setFrames, or from GIF bytes that loadUrl downloads
 * and a GifDecoder decodes. A Timer started on attach asks for a redraw every frameDelay
 * milliseconds. After drawing the current frame, onDraw picks the next one.
 */
package com.appflood.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.appflood.core.AdController;
import com.appflood.net.HttpRequest;
import com.appflood.util.Logger;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class AnimatedImageView extends ImageView {

	private Bitmap frame;
	private Bitmap[] frames;
	private int frameIndex = 0;
	/**
	 * Timer period in milliseconds. It is read only when onAttachedToWindow schedules the task, so
	 * a change takes effect on the next attach.
	 */
	private int frameDelay = 200;

	public AnimatedImageView(Context context) {
		super(context);
		this.setScaleType(ScaleType.CENTER_INSIDE);
		this.setBackgroundColor(Color.TRANSPARENT);
		decoder = new GifDecoder();
	}

	public void setSlowSpeed() {
		frameDelay = 35;
	}

	public void loadUrl(String url) {
		HttpRequest dl = new HttpRequest(AdController.serverUrl + url, (byte) 0);
		
		dl.setListener(new HttpRequest.Listener(){

			@Override
			public void onFinished(HttpRequest d) {
				Logger.d(" finished " + d.getUrl() + d.getData());
				ByteArrayInputStream in = new ByteArrayInputStream(d.getData());
				// The decode status is not checked; if no frame was decoded, getFrame(0) returns
				// null and nothing is drawn.
				decoder.decode(in);
				frame = decoder.getFrame(0);
			}

			@Override
			public void onFailed(HttpRequest d, int status) {
				
				
			}});
		
		
		dl.start();
		
	}

	public void setFrames(Bitmap[] frames) {
		this.frames = frames;
		// Walks the array until it finds a non-null bitmap, stopping if it reaches the end. For
		// [null, b, c], frame becomes b and frameIndex is left at 2, the next frame to show.
		while (frame == null) {
			frame = frames[frameIndex++];
			if (frameIndex >= frames.length) {
				frameIndex = 0;
				break;
			}
		}
	}

	private GifDecoder decoder;
	private Timer timer;
	private TimerTask timerTask;

	protected void onDraw(Canvas canvas) {
		if (frame != null) {
			int width = getWidth();
			int height = getHeight();
			// Fits the frame inside the view at its own aspect ratio. A 200x100 view and a 50x50
			// frame give width 100 and a rect of (50,0,150,100).
			float viewRatio = ((float) width) / height;
			float frameRatio = (float) frame.getWidth() / frame.getHeight();
			if (viewRatio > frameRatio) {
				width = (int) (height * frameRatio);
			} else {
				height = (int) (width / frameRatio);
			}
			Rect rect = new Rect((this.getWidth() - width) / 2,
					(getHeight() - height) / 2, (this.getWidth() + width) / 2,
					(getHeight() + height) / 2);
			RectF rectF = new RectF(rect);
			canvas.drawBitmap(frame, null, rectF, null);
			// A bitmap array set by setFrames takes priority over decoded GIF frames; both paths
			// wrap to index 0 after the last frame.
			if (frames != null) {
				frame = frames[frameIndex++];
				if (frameIndex >= frames.length) {
					frameIndex = 0;
				}
			} else {
				decoder.currentFrame++;
				if (decoder.currentFrame > decoder.frames.size() - 1) {
					decoder.currentFrame = 0;
				}
				frame = decoder.frames.elementAt(decoder.currentFrame).bitmap;
			}
		}

	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				public void run() {
					postInvalidate();
				}
			};
		}
		// postInvalidate is used because TimerTask runs on the Timer's own thread, not the UI
		// thread.
		timer.schedule(timerTask, 0, frameDelay);

	}

	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (timer != null) {
			timer.cancel();
			// Nulling these lets the next attach build a fresh Timer, since a cancelled one cannot
			// schedule again.
			timer = null;
			timerTask = null;
		}
	}

}
