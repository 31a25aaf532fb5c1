/*
 * Card view that fills a light rounded rectangle of fixed size and draws the inherited image
 * inside it, offset by padding. Base sizes are design units multiplied by ratio in the
 * constructor. The card and image rectangles are rebuilt on every draw.
 */
package com.appflood.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.appflood.util.Size;

/**
 * 带背景和图片的卡片视图.
 */
public final class SimpleCardView extends AdCardView {
	private Paint paint;
	private Size imageSize = new Size(454, 222);
	private Size cardSize = new Size(486, 251);
	private RectF cardRect;
	private RectF imageRect;
	private int padding = 16;
	private int inset;
	private int titleSize = 22;
	private int subtitleSize = 16;
	private int iconSize = 25;

	/**
	 * 创建新的SimpleCardView.
	 * @param context
	 * @param ratio
	 * @param inset
	 */
	public SimpleCardView(Context context, float ratio, int inset) {
		super(context);
		paint = new Paint();
		imageSize.scale(ratio);
		cardSize.scale(ratio);
		// Compound assignment to an int truncates. With ratio 1.5, padding 16 becomes 24 and
		// titleSize 22 becomes 33.
		padding *= ratio;
		titleSize *= ratio;
		subtitleSize *= ratio;
		iconSize *= ratio;
		// The inset moves the card only horizontally; its top stays at 0.
		this.inset = (int) (inset * ratio);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			int left = inset;
			int top = 0;
			int right = left + (int) cardSize.width;
			int bottom = top + (int) cardSize.height;
			// With ratio 1 and inset 0, the card is (0,0,486,251) and the image is
			// (16,16,470,238).
			cardRect = new RectF(left, top, right, bottom);
			imageRect = new RectF(left + padding, top + padding, left + padding
					+ (int) imageSize.width, top + padding + (int) imageSize.height);

			// Background first, so the image is painted on top of it; any error skips the rest of
			// the draw.
			drawCardBg(canvas);
			drawImage(canvas);

		} catch (Throwable t) {

		}

	}

	/**
	 * 绘制卡片样式背景.
	 * @param cv the Canvas.
	 */
	private void drawCardBg(Canvas cv) {
		paint.setColor(0xfff7f8fd);
		paint.setStyle(Paint.Style.FILL);
		cv.drawRoundRect(cardRect, 3, 3, paint);
	}

	/**
	 * 绘制图片.
	 * @param cv the Canvas.
	 */
	private void drawImage(Canvas cv) {
		if (image != null) {
			cv.drawBitmap(image, null, this.imageRect, null);
		}
	}
}
