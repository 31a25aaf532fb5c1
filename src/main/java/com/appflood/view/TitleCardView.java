/*
 * Card view with an image, a bold title, a description and a button icon that is downloaded when
 * the view is built. Sizes start as base values scaled by ratio. onDraw fits the card to the view
 * minus inset on every side and puts the image at its top-left after padding. The button sits
 * under the image's right edge, centred in the space below, with the text to its left. The
 * download callback stores the bitmap and calls postInvalidate, which works from any thread.
 */
package com.appflood.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.appflood.core.AdController;
import com.appflood.net.HttpRequest;
import com.appflood.util.Logger;
import com.appflood.util.Size;

/**
 * 带图片、标题、说明和按钮图标的卡片视图.
 */
public final class TitleCardView extends AdCardView {
	private Paint paint;
	private Size imageSize = new Size(421, 206);
	private Size buttonSize = new Size(104, 40);
	private RectF cardRect;
	private RectF imageRect;
	private Rect iconRect;
	private int padding = 13;
	private int inset;
	private float titleSize = 20;
	private int subtitleSize = 16;
	private int iconSize = 25;
	private Bitmap icon;

	/**
	 * 创建新的TitleCardView.
	 * @param context
	 * @param ratio
	 * @param inset
	 */
	public TitleCardView(Context context, float ratio, int inset) {
		super(context);
		paint = new Paint();
		imageSize.scale(ratio);
		buttonSize.scale(ratio);
		padding *= ratio;
		// Truncated to a whole number even though the field is a float.
		titleSize = (int) (titleSize * ratio);
		subtitleSize *= ratio;
		iconSize *= ratio;
		this.inset = (int) (inset * ratio);
		HttpRequest dl = new HttpRequest(AdController.serverUrl + AdController.downloadButtonPath, (byte) 0);
		
		dl.setListener(new HttpRequest.Listener() {

			@Override
			public void onFinished(HttpRequest d) {

				// The icon stays null until this runs, and only a later redraw shows it.
				icon = d.getBitmap();
				postInvalidate();
			}

			@Override
			public void onFailed(HttpRequest d, int status) {
				Logger.d("failed to download download png");
				
			}});
		dl.start();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {

			int left = inset;
			int top = inset;
			// The card fills the view minus inset on all four sides.
			int right = left + this.getWidth() - 2 * inset;
			int bottom = top + this.getHeight() - 2 * inset;
			cardRect = new RectF(left, top, right, bottom);
			imageRect = new RectF(left + padding, top + padding, left + padding
					+ (int) imageSize.width, top + padding + (int) imageSize.height);

			// The button's right edge is 2 px past the image's right edge.
			int buttonLeft = (int) (imageRect.right + 2 - (int) buttonSize.width);
			// Centres the button in the space between the image and the card bottom. With ratio 1,
			// inset 0 and a 447x300 view, the image is (13,13,434,219) and the button is
			// (332,239,436,279).
			int buttonTop = (int) (imageRect.bottom + (bottom - imageRect.bottom - (int) buttonSize.height) / 2);
			iconRect = new Rect(buttonLeft, buttonTop, (int) imageRect.right + 2, buttonTop
					+ (int) buttonSize.height);
			// Order is background, image, text, icon; a failure in one step skips only the steps
			// after it.
			drawCardBg(canvas);
			drawImage(canvas);
			drawText(canvas);
			drawIcon(canvas);

		} catch (Throwable t) {

		}
	}

	/**
	 * 绘制卡片背景.
	 * @param cv the Canvas.
	 */
	private void drawCardBg(Canvas cv) {
		paint.setColor(0xfff7f8fd);
		paint.setStyle(Paint.Style.FILL);
		cv.drawRoundRect(cardRect, 3, 3, paint);
	}

	/**
	 * 绘制应用图片.
	 * @param cv the Canvas.
	 */
	private void drawImage(Canvas cv) {
		if (image != null) {
			cv.drawBitmap(image, null, this.imageRect, null);
		}
	}

	/**
	 * 绘制文字.
	 * @param cv the Canvas.
	 */
	private void drawText(Canvas cv) {
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xff555f74);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(titleSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		if (title != null) {
			Rect box = new Rect();
			textPaint.getTextBounds(title, 0, title.length(), box);
			int height = box.height();
			// The title's baseline sits two thirds of its text height below the button top, so it
			// lines up with the button's upper half.
			cv.drawText(title, imageRect.left, iconRect.top + 2 * height / 3,
					textPaint);
		}
		if (description != null) {
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(subtitleSize);
			// The description's baseline matches the button bottom.
			cv.drawText(description, imageRect.left, iconRect.bottom, textPaint);
		}
	}

	/**
	 * 卡片按钮图标绘制
	 * @param cv the Canvas.
	 */
	private void drawIcon(Canvas cv) {
		// With a null icon this throws, and onDraw's catch leaves the rest of the card drawn.
		cv.drawBitmap(icon, null, this.iconRect, null);
	}
}
