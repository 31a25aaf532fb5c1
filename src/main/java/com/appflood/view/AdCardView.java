package com.appflood.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * The ad card: the ad's image, title and description that the cards draw.
 */
public abstract class AdCardView extends View {
	protected Bitmap image;
	protected String title;
	protected String description;

	public AdCardView(Context context) {
		super(context);
	}

	/**
	 * Sets the ad to draw and redraws.
	 */
	public void setAd(Bitmap image, String title, String description) {
		this.image = image;
		this.title = title;
		this.description = description;
		postInvalidate();
	}
}
