/*
 * A radio button that carries native data and sends every touch through
 * ElipsPort.manageTouchEvent, along with whether the last touch position was outside.
 * callSuperTouch gives that code the stock RadioButton handling. toggle always checks an unchecked
 * button, while a checked one stays checked unless disableSetChecked has been called; the
 * constructor enables that behaviour by default.
 */
package com.misatec;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RadioButton;

public class ElipsRadioButton extends RadioButton implements ElipsNativeDataHandler, ElipsNativeTouchHandler{
    private boolean isLastPositionOut=false;
    private boolean _setCheckedEnabled;
    public  int touchScreenUserData;
    private int _elipsNativeData;
    public ElipsRadioButton(Context context){
        super(context);
        enableSetChecked();
    }
    @Override
    public void setElipsNativeData(int data) {
        _elipsNativeData = data;
    }
    
    @Override
    public int getElipsNativeData(){
        return(_elipsNativeData);
    }
    
    @Override
    public void toggle(){
        if(!isChecked()){
            setChecked(true);
        } else {
            if(!isSetCheckedEnabled()){
                setChecked(false);
            }
        }
    }
    /**
    * Makes toggle() keep a checked button checked.
    */
    public void enableSetChecked()
    {
        this._setCheckedEnabled = true;
    }
    
    /**
    * Lets toggle() uncheck a checked button.
    */
    public void disableSetChecked()
    {
        this._setCheckedEnabled = false;
    }
    public boolean isSetCheckedEnabled(){
        return(_setCheckedEnabled);
    }
    
    @Override
    public int getTouchScreenUserData(){
    	return(touchScreenUserData);
    }
	
	@Override
	public void registerTouchScreen(int userData){
		touchScreenUserData = userData;
	}
	
	@Override
	public boolean callSuperTouch(MotionEvent event){
		// Calls the parent's handler directly, which skips this class's onTouchEvent and so does
		// not route back into manageTouchEvent.
		return(super.onTouchEvent(event));
	}
	
	@Override
	public void setIsLastPositionOut(boolean val){
		isLastPositionOut=val;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	return ElipsPort.manageTouchEvent(event,this,true,isLastPositionOut);
    }
    
}
