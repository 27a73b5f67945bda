/*
 * Wraps a checkbox so it carries a native data value and a touch user-data value, and routes every
 * touch to ElipsPort.manageTouchEvent with true as the widget flag; callSuperTouch lets that
 * handler run the stock checkbox touch behaviour.
 */
package com.misatec;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.CheckBox;

public class ElipsCheckBox extends CheckBox implements ElipsNativeDataHandler, ElipsNativeTouchHandler
{
	private int _elipsNativeData;
	public int touchScreenUserData;
	/**
	 * Passed unchanged to ElipsPort on each touch.
	 */
	private boolean isLastPositionOut = false;
	
	public ElipsCheckBox(Context context)
	{
		super(context);
	}
	
	public int getElipsNativeData()
	{
		return _elipsNativeData;
	}
	
	public void setElipsNativeData(int nativeData)
	{
		_elipsNativeData = nativeData; 
	}
	
	public void registerTouchScreen(int _touchScreenUserData)
	{
		touchScreenUserData = _touchScreenUserData;		
	}

	public boolean callSuperTouch(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

	public int getTouchScreenUserData() {
		return touchScreenUserData;
	}
	
	public void setIsLastPositionOut(boolean p_val) {
		isLastPositionOut = p_val;		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return ElipsPort.manageTouchEvent(event, this, true, isLastPositionOut);
	}
}
