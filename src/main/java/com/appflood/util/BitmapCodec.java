package com.appflood.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns images into base64 PNG strings and back.
 */
public final class BitmapCodec {

	/**
	 * @return the image that the base64 string holds, or null when it holds none.
	 */
	public static Bitmap decode(String encoded) {
		try {
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * @return the image as base64 PNG; an empty string for no image.
	 */
	public static String encode(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
