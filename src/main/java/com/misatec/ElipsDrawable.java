/*
 * Paints a view whose pixels are produced by ElipsPort. Until an ElipsPort instance exists, the
 * main surface view shows a splash PNG, chosen by display orientation, from the app's data
 * directory. After that, each draw has ElipsPort render the canvas clip region into a shared
 * bitmap from ElipsBitmapManager. The result is copied to the canvas, and ElipsPort then clears
 * the region. Regular drawing waits until sizeChanged has set a positive size.
 */
package com.misatec;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ElipsDrawable extends Drawable {
	private ElipsLayout elipsLayout;
	public int width, height;
	public int flexWidget;
	public boolean is32 = true;
	public int screenStackBufferIndex = -2;
	
	/**
	 * Shared by all instances. Its left and top stay 0, so each draw copies the bitmap's top-left
	 * area of clip size.
	 */
	private static Rect bitmapSrcRect = new Rect(0, 0, 0, 0);
	
	public ElipsDrawable(ElipsLayout el, int _flexWidget, boolean _is32) {
		elipsLayout = el;
		flexWidget = _flexWidget;
		is32 = _is32;
	}
	
	/**
	 * Zero or negative sizes are ignored and the previous size is kept.
	 */
	public void sizeChanged(int w, int h) {
		if (w > 0 && h > 0) {
			width = w;
			height = h;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {

		// Draw the splashscreen in case of the main screen
		if (ElipsPort.getInstance() == null && elipsLayout == ElipsPort.elipsSurfaceView) {
			Display display = ((WindowManager)elipsLayout.getContext()
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			ApplicationInfo applicationInfo = elipsLayout.getContext().getApplicationInfo();

			Bitmap welcomeBitmap;
			// A square display counts as landscape.
			if (display.getWidth() < display.getHeight()) {
				welcomeBitmap = BitmapFactory.decodeFile(applicationInfo.dataDir + "/elips_fs/ELIPS_Splash_Screen_Portrait.png");
			} else {
				welcomeBitmap = BitmapFactory.decodeFile(applicationInfo.dataDir + "/elips_fs/ELIPS_Splash_Screen_Landscape.png");
			}
			// A missing or undecodable file gives null, and nothing is drawn.
			if (welcomeBitmap != null) {
				Paint p = new Paint();
				p.setFilterBitmap(true);
				canvas.drawBitmap(welcomeBitmap, null, getBounds(), p);
			}
			
		} else { // regular drawing
			// Skips drawing until sizeChanged has given a positive size.
			if (width == 0 || height == 0) return;

			Rect r = canvas.getClipBounds();
			int _x, _y, _w, _h;
			_x = r.left;
			_y = r.top;
			_w = r.width();
			_h = r.height();
			
			Bitmap bitmap = ElipsBitmapManager.getBitmap(is32, canvas.getWidth(), canvas.getHeight());
			if (bitmap == null) return;
			
			// The clip origin is passed in, but the copy below reads from the bitmap's origin. For
			// a clip at (100,50) of 40x30, the source is (0,0)-(40,30) and the target is
			// (100,50)-(140,80).
			boolean drawDone = ElipsPort.getInstance().doNeedDisplay(flexWidget, _x, _y, _w, _h, bitmap, bitmap.getWidth(), bitmap.getHeight(), is32);
			
			if (drawDone) {
				bitmapSrcRect.right = r.width();
				bitmapSrcRect.bottom = r.height();
				canvas.drawBitmap(bitmap, bitmapSrcRect, r, null);
				// The buffer is cleared only after a successful copy.
				ElipsPort.getInstance().clearBuffer(flexWidget, _x, _y, _w, _h, bitmap, bitmap.getWidth(), bitmap.getHeight(), is32);
			}
		}
	}
	
	@Override
	public int getOpacity() {
		// Reports transparent from Honeycomb onward and opaque on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return PixelFormat.TRANSPARENT;
		else return PixelFormat.OPAQUE;
	}
	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(ColorFilter cf) {}
}
