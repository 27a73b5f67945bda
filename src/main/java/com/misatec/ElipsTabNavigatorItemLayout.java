/*
 * Hosts one tab navigator item. Each size change reports the new size under this tab's index and
 * asks ElipsPort to redraw the first child over the full area. That child must be an ElipsLayout
 * with an elipsDrawable for the cast to work, and index should be set before sizing happens.
 */
package com.misatec;

import android.content.Context;
import android.view.View;

public class ElipsTabNavigatorItemLayout extends ElipsAbsoluteLayout {
    public int index;
    public int userData;
    public int nativeWidget;
    
    public ElipsTabNavigatorItemLayout(Context context,int widget) {
        super(context);
        nativeWidget=widget;
    }
    
    public void setTabNavigatorItem(View navigatorItem) {
      addView(navigatorItem);
    }
    
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
      View navItem = getChildAt(0);
      // With no child yet, nothing is reported, and only the parent's handling runs.
      if (navItem !=null){
        ElipsPort.getInstance().tabNavigatorSetSize(nativeWidget, index, w, h);
        ElipsPort.getInstance().widgetNeedDisplay(navItem, ((ElipsLayout)navItem).elipsDrawable.flexWidget,0, 0, w, h);
      }
      super.onSizeChanged(w, h, oldw, oldh);
    }
    
}
