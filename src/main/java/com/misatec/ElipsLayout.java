/*
 * An ElipsAbsoluteLayout whose background is an ElipsDrawable that is told about each size change.
 * When flagged as the main layout, it reports its size to ElipsPort under its screen index. Touch
 * events go to ElipsPort.manageTouchEvent. Focus gains are reported through ElipsPort.handleFocus
 * when registered and enabled. The native data and touch user data ints are only stored and
 * returned.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ElipsLayout  extends ElipsAbsoluteLayout implements ElipsFocusable,ElipsNativeDataHandler,ElipsNativeTouchHandler
{

        public ElipsDrawable elipsDrawable;
        public boolean isMainLayout = false;
        public int touchScreenUserData;
        private int focusData;
        private int _elipsNativeData;
        private boolean focusEventEnabled = true;       
        public int screenIndex;

        private boolean isLastPositionOut = false;
        
    public ElipsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ElipsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ElipsLayout(Context context) {
        super(context);

    }
    
    /**
     * Keeps the drawable both as a field and as the background, so onSizeChanged can resize it.
     */
    public void setElipsDrawable(ElipsDrawable drawable) 
    {
    	elipsDrawable = drawable;
       setBackgroundDrawable(elipsDrawable);
    }
    
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // The drawable is resized before super.onSizeChanged. A null drawable is only logged.
        if (elipsDrawable != null)
                elipsDrawable.sizeChanged (w, h);
        else
                System.out.println ("onSizeChanged with NULL drawable " + this + " " + w + ", " + h);

        super.onSizeChanged (w, h, oldw, oldh);

        // Only a layout marked as main reports w and h, and only while an ElipsPort instance
        // exists.
        if (isMainLayout && ElipsPort.getInstance () != null)
                ElipsPort.getInstance ().updateScreenSize (screenIndex, w, h);
    }
    
        @Override
        public void registerTouchScreen(int data) 
        {
                touchScreenUserData=data;
        }

        public void handleFlexTouchScreenEvent(int value)
        {
            // no-op
        }
        
        @Override
        public boolean callSuperTouch(MotionEvent event)
        {
                return super.onTouchEvent(event);
        }
        @Override
        public int getTouchScreenUserData() 
        {
                return touchScreenUserData;
        }
        
        @Override
        public void setIsLastPositionOut(boolean val)
        {
                isLastPositionOut = val;
        }
    @Override
    public boolean onTouchEvent(MotionEvent e) 
    {
        return ElipsPort.manageTouchEvent(e, this, false, isLastPositionOut);
    }

    @Override
    public void registerFocus(int focusData) 
    {
            this.focusData = focusData;
    }


    @Override
    public void enableFocusEvent(boolean state) 
    {
            // Mutes or restores focus reports without clearing the registered focus data.
            focusEventEnabled = state;
    }
    
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,Rect previouslyFocusedRect) 
    {
            // Zero focus data means nothing is registered. Only focus gains are reported, and
            // super.onFocusChanged runs in every case.
            if(gainFocus && focusEventEnabled && focusData != 0)
            {
                    ElipsPort.getInstance().handleFocus(focusData);
            }
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
        
    public int getElipsNativeData() {
            return _elipsNativeData;
            }       
    // Implementation of the ElipsNativeDataHandler
    public void setElipsNativeData(int newElipsNativeData) { _elipsNativeData = newElipsNativeData; }

}
