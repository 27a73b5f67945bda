/*
 * A WebView with JavaScript, automatic image loading and built-in zoom, whose touch events are
 * routed through ElipsPort.manageTouchEvent. Focus gains are reported to ElipsPort, but only when
 * focus events are enabled and a nonzero focus value was registered. Page events go to an
 * HTMLClient built with the same user data.
 */
package com.misatec;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class HTML extends WebView implements ElipsFocusable, ElipsNativeDataHandler, ElipsNativeTouchHandler {

	private int 	focusData=0;
		
	private boolean	focusEventEnabled = true;    
 	public int 		touchScreenUserData;
 	
    private boolean isLastPositionOut=false;
    
	private int _elipsNativeData;
	
	public int getElipsNativeData() 
	{
		return _elipsNativeData;
	}
	
	public void setElipsNativeData(int data) 
	{
		_elipsNativeData = data;
	}	
	
	public HTML(Context ctx, int userData) {
        super(ctx);
        setVisibility(WebView.VISIBLE);
        setElipsNativeData(userData);
        
        // Create and set the web client
        setWebViewClient(new HTMLClient(userData));

        // Enable JavaScript
        getSettings().setJavaScriptEnabled(true);
        
        // Enable Images loading
        getSettings().setLoadsImagesAutomatically(true);
        
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        
        // Requests focus on press or release, then returns false so the event still reaches
        // onTouchEvent.
        setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event)  {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
        });
    }
	
    @Override
    public void registerFocus(int data)
    {
		focusData = data;
    }
	
    @Override
    public void enableFocusEvent(boolean enable)
    {
    	focusEventEnabled = enable;
    }	

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
        // A focusData of 0 means nothing was registered, so no focus event is sent.
        if (gainFocus && focusEventEnabled && focusData != 0){
    		ElipsPort.getInstance().handleFocus(focusData);
    	}
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);    
	}
	
	@Override
    public void registerTouchScreen(int userData){
    	touchScreenUserData=userData;
    }
    
    @Override
    public boolean callSuperTouch(MotionEvent event){
    	// Lets ElipsPort fall back to the WebView's own touch handling.
    	return super.onTouchEvent(event);
    }

	@Override
	public int getTouchScreenUserData(){
		return touchScreenUserData;
	}

	@Override
	public void setIsLastPositionOut(boolean val) {
		isLastPositionOut = val;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	return ElipsPort.manageTouchEvent(event,this,false,isLastPositionOut);
    }	
 	 	
	public void clearCookies(String website) {
		// The sync manager is created before the shared CookieManager is read; then all of its
		// cookies are removed.
		CookieSyncManager.createInstance(getContext());
		CookieManager cm=CookieManager.getInstance();
		cm.removeAllCookie();
	}	

}
