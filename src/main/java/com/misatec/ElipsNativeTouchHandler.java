/*
 * Methods a view exposes to touch-routing code: its size, parent, registered user data and the
 * default touch handling.
 */
package com.misatec;

import android.view.MotionEvent;
import android.view.ViewParent;

public interface ElipsNativeTouchHandler{
    public void setIsLastPositionOut(boolean val);
    public int getWidth();
    public int getHeight();
    public int getTouchScreenUserData();
    public ViewParent getParent();
    public void registerTouchScreen(int _elipsNativeData);
    public boolean callSuperTouch(MotionEvent event);
}
