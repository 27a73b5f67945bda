package com.misatec;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Scrolls both ways within its content size. Like ElipsScrollView, every add and remove goes to a
 * single inner ElipsLayout.
 */
public class Elips2DScrollView extends FrameLayout implements ElipsScroll {

    private ElipsLayout mainChild;
    private int oldContentSizeW;
    private int oldContentSizeH;
    private float lastX, lastY;
    private boolean isDragging = false;

    public Elips2DScrollView(Context context) {
        super(context);
        mainChild = new ElipsLayout(context);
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
        if (oldContentSizeW != w || oldContentSizeH != h) {
            oldContentSizeW = w;
            oldContentSizeH = h;
            mainChild.setLayoutParams(new FrameLayout.LayoutParams(w, h));
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        x = Math.max(0, Math.min(x, oldContentSizeW - getWidth()));
        y = Math.max(0, Math.min(y, oldContentSizeH - getHeight()));
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            isDragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            isDragging = Math.abs(event.getX() - lastX) > slop || Math.abs(event.getY() - lastY) > slop;
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            scrollBy((int) (lastX - event.getX()), (int) (lastY - event.getY()));
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        ElipsPort.contentPaneScrolled(mainChild.getElipsNativeData(), l, t);
    }

    public void setNativeData(int flexWidget, int nativeData) {
        mainChild.setElipsNativeData(nativeData);
        mainChild.registerTouchScreen(nativeData);
        mainChild.setElipsDrawable(new ElipsDrawable(mainChild, flexWidget, true));
    }
}
