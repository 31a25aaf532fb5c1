/*
 * Horizontal progress bar. onDraw paints a white background, with a full-size BorderView frame on
 * top and a cyan BorderView bar whose layout width is the layout's width times progress. If the
 * width is not yet known, as before the first layout, the resize is deferred and retried from
 * onDraw.
 */
package com.appflood.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.RelativeLayout;

/**
 * 进度条View.
 */
public final class ProgressLayout extends RelativeLayout {
	private BorderView progressBar;
	private BorderView border;
	private int borderWidth = 2;
	private float progress = 0f;
	private boolean updatePending = false;

	public ProgressLayout(Context context) {
		super(context);
		// Reset to 0, so neither the frame nor the background rectangle is inset.
		borderWidth = 0;
		setBackgroundColor(Color.TRANSPARENT);
		this.border = new BorderView(context, borderWidth);

		@SuppressWarnings("deprecation")
		LayoutParams borderLayout = new LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		this.addView(border, borderLayout);

		progressBar = new BorderView(context, Color.CYAN, 0, false);
		@SuppressWarnings("deprecation")
		LayoutParams pbParams = new LayoutParams(0,
				RelativeLayout.LayoutParams.FILL_PARENT);
		pbParams.addRule(RelativeLayout.CENTER_VERTICAL);

		this.addView(progressBar, pbParams);

	}

	/**
	 * 设定进度.
	 * @param progress
	 */
	public void setProgress(float progress) {
		// Values of 1 or more are clamped to exactly 1.
		if (progress >= 1)
			progress = 1f;
		this.progress = progress;
		// A true result means the width was unknown, so onDraw must retry.
		updatePending = updateProgressBar();
	}

	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		RectF rect = new RectF();
		rect.set(borderWidth, borderWidth, getWidth() - borderWidth,
				getHeight() - borderWidth);
		canvas.drawRoundRect(rect, 0, 0, paint);

		if (updatePending)
			updateProgressBar();

		super.onDraw(canvas);
	}

	private boolean updateProgressBar() {
		LayoutParams pbParams = (LayoutParams) progressBar.getLayoutParams();
		int width = getWidth();
		// Falls back to an explicit width in the layout params; a match or wrap constant is
		// negative and still fails the check below.
		if (width <= 0 && getLayoutParams() != null)
			width = getLayoutParams().width;
		if (width <= 0)
			return true;
		// A 300 px width at progress 0.4 gives a 120 px bar.
		pbParams.width = (int) (width * progress);
		this.updateViewLayout(progressBar, pbParams);
		return false;
	}
}
