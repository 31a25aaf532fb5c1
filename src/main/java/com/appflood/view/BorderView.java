/*
 * Draws one rectangle, outlined or filled in a single colour, inset by the stroke width on every
 * side. ProgressLayout uses a white outline as its frame and a cyan filled one as its bar.
 */
package com.appflood.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/** 边线. */
public final class BorderView extends View {
	private RectF rect = new RectF();
	private int color;
	private int strokeWidth;
	private Paint paint;
	private boolean stroke = true;

	public BorderView(Context context, int strokeWidth) {
		this(context, Color.WHITE, strokeWidth, true);
	}

	public BorderView(Context context, int color, int strokeWidth, boolean stroke) {
		super(context);
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.stroke = stroke;
		paint = new Paint();
		paint.setStyle(stroke ? Paint.Style.STROKE : Paint.Style.FILL);
		paint.setColor(this.color);
		paint.setStrokeWidth(strokeWidth);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// A 100x40 view with stroke 2 gives the rect (2,2,98,38). With stroke 0 the rect fills
			// the whole view.
			rect.set(strokeWidth, strokeWidth, getWidth() - strokeWidth,
					getHeight() - strokeWidth);
			// Radii of 0 give square corners; any drawing error is swallowed, so the view just
			// stays blank.
			canvas.drawRoundRect(rect, 0, 0, paint);
		} catch (Throwable t) {
		}
	}

}
