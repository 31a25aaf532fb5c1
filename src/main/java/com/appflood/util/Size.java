package com.appflood.util;

/**
 * A width and a height, scaled together.
 */
public final class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public void scale(float ratio) {
		width *= ratio;
		height *= ratio;
	}
}
