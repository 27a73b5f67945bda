/*
 * Vertical scroll view whose only direct child is an ElipsLayout made in the constructor. The
 * addView(View), addView(View,int) and removeView overloads forward to that child, so callers'
 * views go into the scrolled content. setContentSize fixes the child's size. Each scroll change
 * reports the offsets to ElipsPort with the child's native data, which setNativeData supplies.
 */
package com.misatec;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class ElipsScrollView extends ScrollView implements ElipsScroll {
    
    private ElipsLayout  mainChild;
    private int oldContentSizeW;
    private int oldContentSizeH;
    
    public ElipsScrollView(Context context) {
        super(context);
        mainChild = new ElipsLayout(context);
        // Uses the parent's addView, since the overridden one would try to add mainChild into
        // itself.
        super.addView(mainChild,0);
    }
    
    @Override
    public void addView(View child){
        mainChild.addView(child);
    }
    
    @Override
    public void addView(View child,int index){
        mainChild.addView(child,index);
    }
    
    @Override
    public void removeView(View child){
        mainChild.removeView(child);
    }
    
    @Override
    public void setContentSize(int w, int h){
        // Skips work when the size is unchanged; because the stored sizes start at 0, a first call
        // with 0 and 0 does nothing.
        if (oldContentSizeW != w || oldContentSizeH != h) {
          oldContentSizeW = w;
          oldContentSizeH = h;
          mainChild.setLayoutParams(new FrameLayout.LayoutParams(w, h));
          // The scroll view measures its child's height unbounded, so the height is kept as its minimum.
          mainChild.setMinimumHeight(h);
        }
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ElipsPort.contentPaneScrolled(mainChild.getElipsNativeData(),l,t);
    }
    
    public void setNativeData(int flexWidget,int nativeData){
        mainChild.setElipsNativeData(nativeData);
        mainChild.registerTouchScreen(nativeData);
        mainChild.setElipsDrawable(new ElipsDrawable(mainChild,flexWidget,true));
    }
    
}
