/*
 * An EditText that reports focus gain to ElipsPort and sends every touch through
 * ElipsPort.manageTouchEvent. It holds integer handles that the native side registers for focus,
 * touch and general data.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.EditText;

public class ElipsEditText extends EditText implements ElipsFocusable, ElipsNativeDataHandler, ElipsNativeTouchHandler {
	private int focusData;
	private boolean focusEventEnabled = true;
	private int _elipsNativeData;
	public int touchScreenUserData;
	
	private boolean isLastPositionOut = false;
	private boolean isSingleLine = false;
	
	public ElipsEditText(Context context) {
		super(context);
	}

	public void registerFocus(int data) {
		focusData = data;
	}
	
	public void enableFocusEvent(boolean enable) {
		focusEventEnabled = enable;
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// A focusData of 0 means no handle was registered, so no event is sent. The report is made
		// before the base class handles the focus change.
		if (gainFocus && focusEventEnabled && (focusData != 0)) {
			ElipsPort.getInstance().handleFocus(focusData);
		}
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	
	public int getElipsNativeData() {
		return _elipsNativeData;
	}
	public void setElipsNativeData(int data) {
		_elipsNativeData = data;
	}
	public void registerTouchScreen(int _touchScreenUserData) {
		touchScreenUserData = _touchScreenUserData;
	}
	/**
	 * Lets ElipsPort fall back to normal EditText touch handling.
	 */
	public boolean callSuperTouch(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
	public int getTouchScreenUserData() {
		return touchScreenUserData;
	}
	public void setIsLastPositionOut(boolean val) {
		isLastPositionOut = val;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch is routed through ElipsPort, along with whether the last pointer position
		// was outside the view.
		return ElipsPort.manageTouchEvent(ev, this, true, isLastPositionOut);
	}
	
	/**
	 * The flag is recorded so that isSingleLine can report it; only calls through this method
	 * update it.
	 */
	public void setSingleLine(boolean single) {
		super.setSingleLine(single);
		isSingleLine = single;
	}
	public boolean isSingleLine() {
		return isSingleLine;
	}
}
