package com.misatec;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning progress bar, small or large, shown while it runs.
 */
public class ElipsActivityIndicator extends FrameLayout implements ElipsNativeDataHandler {
	private int _elipsNativeData;
	private boolean running = false;
	private ProgressBar progressBar;

	public ElipsActivityIndicator(Context context) {
		super(context);
		setProgressBar(0);
	}

	public int getElipsNativeData() {
		return _elipsNativeData;
	}

	public void setElipsNativeData(int nativeData) {
		_elipsNativeData = nativeData;
	}

	public void setRunning(boolean running) {
		this.running = running;
		progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
	}

	/** 0 is the small style, 1 the large one. */
	public void setProgressBar(int style) {
		if (progressBar != null)
			removeView(progressBar);
		progressBar = new ProgressBar(getContext(), null, (style == 1) ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
		addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
	}
}
