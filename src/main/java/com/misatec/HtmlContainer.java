/*
 * Invisible layout that stores location, HTML text, focus and touch settings until it is attached
 * to a window. On attach it creates the HTML view, replays the stored settings and reports the
 * creation to ElipsPort. It resizes the view on layout and destroys it on detach. Setters and
 * navigation calls act on the view only while it exists; otherwise they only store values or do
 * nothing.
 */
package com.misatec;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class HtmlContainer extends ElipsAbsoluteLayout implements ElipsNativeTouchHandler {

	private int 	focusData=0;
	/**
	 * The native handle, also passed to the HTML view and to the creation and destruction
	 * callbacks.
	 */
	private int 	userData =0;
	
    private boolean	focusEventEnabled = true;           
    private HTML 	html =null;
    private String 	location =null;
    private String 	htmlText =null;
    
 	private int 		touchScreenUserData=0;
    
    
    public void setElipsNativeData(int data)
    {
    	userData = data;
    }
    
    public int getElipsNativeData()
    {
    	return userData;
    }

    public HTML getHTML()
    {
    	return html;
    }    
    
	public HtmlContainer(Context context) {
        super(context);
       	setVisibility(WebView.INVISIBLE);
	}
	
    public void registerFocus(int data)
    {
		focusData = data;
    	// Forwarded at once when the view exists; otherwise it is replayed on attach.
    	if(html != null)
    	{
    		html.registerFocus(data);
    	}
    }
    public void enableFocusEvent(boolean enable)
    {
    	focusEventEnabled = enable;
    	if(html != null)
    	{
    		html.enableFocusEvent(enable);
    	}
    }
	void setLocation(String loc)
	{
		location = loc;
		if(html != null)
		{
			html.loadUrl(location);
		}
	}
	/**
	 * Stored so the text can be loaded once the view exists, when no location is stored.
	 */
	void setHtmlText(String htmlBody)
	{
		htmlText = htmlBody;
		if(html != null)
		{
			html.loadData(htmlText,"text/html","utf-8");
		}		
	}
	public void HTMLRefresh()
	{
		if(html!=null)
			html.reload();
	}
	public void HTMLStop()
	{
		if(html!=null)	
			html.stopLoading();
	}
	public void HTMLBack()
	{
		if(html!=null)
			html.goBack();
	}
	public void HTMLForward()
	{
		if(html!=null)
			html.goForward();
	}
		
	public void HTMLClearCookies(String website) {
		if(html!=null)
			html.clearCookies(website);
	}	
	
	@Override
    public void registerTouchScreen(int userData){
    	touchScreenUserData=userData;
    	if(html!=null)
    		html.registerTouchScreen(userData);
    }
    
    @Override
    public boolean callSuperTouch(MotionEvent event){
    	return super.onTouchEvent(event);
    }

   @Override
	public int getTouchScreenUserData(){
		return touchScreenUserData;
	}
   
   @Override
	public void setIsLastPositionOut(boolean val) {
		//don't care about this in HTML CONTAINER
	}	
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
        // The view is built fresh on every attach. A stored location takes precedence over stored
        // text.
        html = new HTML(getRootView().getContext(),getElipsNativeData());
        if(location != null)
        {
        	html.loadUrl(location);
        }
        else if(htmlText != null)
        {
        	html.loadData(htmlText,"text/html","utf-8");
        }
        html.registerFocus(focusData);
        html.enableFocusEvent(focusEventEnabled);
        html.registerTouchScreen(touchScreenUserData);

        // Sized to the container's current size; onLayout keeps it matched afterwards.
        html.setLayoutParams(new ElipsAbsoluteLayout.LayoutParams(getWidth(),getHeight()));
        addView(html); 
        
        ElipsPort.getInstance().onHTMLDelayedCreation(userData);          
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Resized only when the layout bounds changed and the view exists.
		if(changed && html!=null)
			html.setLayoutParams(new ElipsAbsoluteLayout.LayoutParams(right-left,bottom-top));
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// ElipsPort is told before the view is removed and destroyed. Setting html to null
		// afterwards makes later navigation calls do nothing.
		ElipsPort.getInstance().onHTMLDelayedDestruction(userData);
		removeView(html);
		html.destroy();
        html = null;
        super.onDetachedFromWindow();	
	}
		
}
