/*
 * A horizontal scroll view whose only direct child is an ElipsLayout. Child additions and removals
 * are redirected to that layout, and setContentSize resizes it. Scroll changes are reported to
 * ElipsPort with the layout's native data. setNativeData must be called to give the layout its
 * data, touch handle and drawable.
 */
package com.misatec;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

public class ElipsHorizontalScrollView extends HorizontalScrollView implements ElipsScroll {
    private ElipsLayout mainChild;
    
    private int oldContentSizeW;
    private int oldContentSizeH;
    
    public ElipsHorizontalScrollView(Context context) {
        super(context);
        mainChild = new ElipsLayout(context);
        // Calls super.addView so that the overridden addView does not redirect the inner layout
        // into itself.
        super.addView(mainChild, 0);
    }
    
    @Override
    public void addView(View child) {
        mainChild.addView(child);
    }
    
    @Override
    public void addView(View child, int index) {
        mainChild.addView(child, index);
    }
    
    @Override
    public void removeView(View child) {
        mainChild.removeView(child);
    }

    @Override
    public void setContentSize(int w, int h) {
        // Skips the relayout when the size is unchanged. Both fields start at 0, so a first call
        // with 0x0 does nothing.
        if (oldContentSizeW != w || oldContentSizeH != h) {
            oldContentSizeW = w;
            oldContentSizeH = h;
            mainChild.setLayoutParams(new FrameLayout.LayoutParams(w, h));
            // The scroll view measures its child's width unbounded, so the width is kept as its minimum.
            mainChild.setMinimumWidth(w);
        }
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Passes the new left and top offsets with the handle registered through setNativeData.
        ElipsPort.contentPaneScrolled(mainChild.getElipsNativeData(), l, t);
    }

    public void setNativeData(int flexWidget, int nativeData) {
        // set the android drawable hooks
        mainChild.setElipsNativeData(nativeData);
        mainChild.registerTouchScreen(nativeData);
        // The drawable is created as 32-bit and redraws this inner layout, not the scroll view.
        mainChild.setElipsDrawable(new ElipsDrawable(mainChild, flexWidget, true));
    }
}
