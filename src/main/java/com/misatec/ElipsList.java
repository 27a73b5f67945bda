/*
 * A ListView that is its own item-click listener and passes each tapped position to
 * ElipsPort.listSetSelectedPosition. setSelectedPosition turns a flat position into a section and
 * row through ElipsListAdapter and reports them with ElipsPort.listItemSelected. During measuring
 * it sets ElipsPort.isListItemForSize, and touch events go to ElipsPort.manageTouchEvent.
 */
package com.misatec;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class ElipsList extends ListView  implements ElipsNativeDataHandler,AdapterView.OnItemClickListener,ElipsNativeTouchHandler
{
 public Drawable defaultDivider = null;
 public int defaultDividerHeight = 0;

 private int _elipsNativeData;
 private boolean isLastPositionOut = false;
 
         public ElipsList(Context context) 
         {
                 super(context);
                 setOnItemClickListener(this);
         }
         
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                    long id) 
    {
            // The adapter argument is the AdapterView holding the tapped item; only a ListView is
            // passed on.
            if (adapter instanceof ListView)
            {
                    ListView lst = (ListView)adapter;                    
                    ElipsPort.getInstance().listSetSelectedPosition(lst, position, true);
            }
    }
    
    /**
     * Does nothing when sendEventInstantly is false. Requires the adapter to be an
     * ElipsListAdapter, or the cast throws ClassCastException.
     */
    public void setSelectedPosition(int position,boolean sendEventInstantly)
    {
            if (sendEventInstantly)
            {           	
                    ElipsListAdapter adapter = (ElipsListAdapter)getAdapter();
                    // IndexPath is an inner class, so it is created from the adapter instance;
                    // positionToIndexPath fills in its section and row.
                    ElipsListAdapter.IndexPath indexPath = adapter.new IndexPath();
                    adapter.positionToIndexPath(position, indexPath);
                    ElipsPort.getInstance().listItemSelected(adapter.getUserData(), indexPath.section, indexPath.row);
            }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
            // The flag is true only while super.onMeasure runs, so code called during measuring
            // can see it. It is reset only if the measure returns normally.
            ElipsPort.isListItemForSize = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ElipsPort.isListItemForSize = false;
    }
    

    public int getElipsNativeData() { return _elipsNativeData; }
    // Implementation of the ElipsNativeDataHandler
    public void setElipsNativeData(int newElipsNativeData) { _elipsNativeData = newElipsNativeData; }

    
    public void setIsLastPositionOut(boolean val)
    {
            isLastPositionOut = val;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
            // Every touch event goes to ElipsPort along with the last-position-out flag.
            return ElipsPort.manageTouchEvent(e, this, false, isLastPositionOut);
    }
      public int touchScreenUserData;
  
    @Override
    public void registerTouchScreen(int data)
    {
    touchScreenUserData=data;
    }
  
    @Override
    public boolean callSuperTouch(MotionEvent event)
    {
    // Runs ListView's own touch handling and skips the override above.
    return super.onTouchEvent(event);
    }
  
    @Override
    public int getTouchScreenUserData() 
    {
    return touchScreenUserData;
    }
}
