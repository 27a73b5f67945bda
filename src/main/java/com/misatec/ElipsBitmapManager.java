package com.misatec;

import android.graphics.Bitmap;

/**
 * The one bitmap that every ElipsDrawable asks the engine to render into; it is made again only
 * when it is too small or of the other pixel format.
 */
public class ElipsBitmapManager {
	private static Bitmap bitmap;

	public static Bitmap getBitmap(boolean is32, int width, int height) {
		if (width <= 0 || height <= 0)
			return null;
		Bitmap.Config config = is32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		if (bitmap == null || bitmap.getConfig() != config || bitmap.getWidth() < width || bitmap.getHeight() < height) {
			int w = (bitmap == null || bitmap.getConfig() != config) ? width : Math.max(width, bitmap.getWidth());
			int h = (bitmap == null || bitmap.getConfig() != config) ? height : Math.max(height, bitmap.getHeight());
			bitmap = Bitmap.createBitmap(w, h, config);
		}
		return bitmap;
	}
}
