package com.misatec;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Places each child at the x and y of its layout params, as the engine's widgets are placed.
 */
public class ElipsAbsoluteLayout extends AbsoluteLayout {

	public ElipsAbsoluteLayout(Context context) {
		super(context);
	}

	public ElipsAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ElipsAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height, 0, 0);
		}
	}
}
