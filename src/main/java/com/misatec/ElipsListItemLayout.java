/*
 * Builds one horizontal list row that wraps a caller's content view with an editing icon before
 * it, an accessory icon after it and a column of up and down arrows at the end. addView creates
 * these children, and updateMode later shows or hides each one and gives the content the width the
 * visible icons leave over. A release on an icon turns the stored position into a section and row
 * through the adapter and reports an insert, delete, accessory tap or move to the ElipsPort
 * singleton. Every handler reads the position, so setPosition must be called before taps arrive.
 */
package com.misatec;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ElipsListItemLayout extends LinearLayout {
    
    private View           contentView;
    private int            position;
    /**
     * When nonzero, updateMode reports the final content size to ElipsPort under this value; zero
     * turns that report off.
     */
    public int             userData;
    public int             defItemData;
    /**
     * Shared by every row: the editing and accessory icons are this many pixels square, and the
     * reorder column is half of it wide. addView reads it when it builds children and updateMode
     * reads it when it subtracts widths, so changing it between those calls makes the two
     * disagree.
     */
    public static int      iconButtonMaxSize = 32;
    
    public ImageView       editingStyleButton;
    public ImageView       accessoryTypeButton;
    public LinearLayout    reorderLinear;
    public ImageView       reorderUpButton;
    public ImageView       reorderDownButton;
    public ElipsListAdapter  adapter;
    
    public ElipsListItemLayout(Context context, ElipsListAdapter adap) {
      super(context);
      adapter=adap;
      setVerticalGravity(Gravity.CENTER_VERTICAL);
      setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    
    public void setPosition(int pos){
      position=pos;
    }
    
    @Override
    public void addView(View child) {
      removeAllViews();
      editingStyleButton = new ImageView(getContext());
      editingStyleButton.setVisibility(View.GONE);
      super.addView(editingStyleButton);
      // One params object, iconButtonMaxSize square, is used for both the editing icon and the
      // accessory icon.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconButtonMaxSize,iconButtonMaxSize);
      editingStyleButton.setLayoutParams(params);
      editingStyleButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          int eventAction = event.getAction();
          
          switch (eventAction) {
            // Acts on release only, and returns true for every action so the down event is
            // consumed too, which is what lets the up event reach this listener.
            case MotionEvent.ACTION_UP: 
              ElipsListAdapter.IndexPath ip=adapter.new IndexPath();
              adapter.positionToIndexPath(getPosition(),ip);
              ElipsListProperties prop=new ElipsListProperties();
              // Fetches the item's current editing style again instead of relying on the image
              // shown; styles other than insert and delete do nothing.
              ElipsPort.getInstance().listGetProperties(adapter.getUserData(),ip.section,ip.row,prop);
              int editStyle=prop.getEditingStyle();
              
              switch (editStyle){
                case ElipsPort.LIST_ITEM_EDITING_STYLE_INSERT :
                  ElipsPort.getInstance().listItemInserted(adapter.getUserData(),ip.section,ip.row);
                break;
                case ElipsPort.LIST_ITEM_EDITING_STYLE_DELETE :
                  ElipsPort.getInstance().listItemDeleted(adapter.getUserData(),ip.section,ip.row);
                break;
              }
              break;
          }
          return(true);
        }
      });
      
      contentView = child;
      contentView.setFocusable(false);
      super.addView(contentView);
      
      accessoryTypeButton = new ImageView(getContext());
      accessoryTypeButton.setVisibility(View.GONE);
      super.addView(accessoryTypeButton);
      accessoryTypeButton.setLayoutParams(params);
      accessoryTypeButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          int eventAction = event.getAction();
          
          switch (eventAction) {
            case MotionEvent.ACTION_UP: 
              ElipsListAdapter.IndexPath ip=adapter.new IndexPath();
              adapter.positionToIndexPath(getPosition(),ip);
              ElipsPort.getInstance().listAccessoryButtonTap(adapter.getUserData(),ip.section,ip.row);
              break;
          }
          return(true);
        }
      });
      
      reorderLinear = new LinearLayout(getContext());
      reorderLinear.setOrientation(VERTICAL);
      reorderLinear.setVisibility(View.GONE);
      
      reorderUpButton = new ImageView(getContext());
      reorderUpButton.setImageResource(android.R.drawable.arrow_up_float);
      reorderLinear.addView(reorderUpButton);
      
      reorderDownButton= new ImageView(getContext());
      reorderDownButton.setImageResource(android.R.drawable.arrow_down_float);
      reorderLinear.addView(reorderDownButton);
      super.addView(reorderLinear);
      
      // The column is half an icon wide and a full icon tall, and each arrow is half by half, so
      // the two arrows fill it: with 32 the column is 16x32 and each arrow is 16x16.
      LinearLayout.LayoutParams paramsUpdown = new LinearLayout.LayoutParams(iconButtonMaxSize/2,iconButtonMaxSize);
      reorderLinear.setLayoutParams(paramsUpdown);
      LinearLayout.LayoutParams paramImageUpdown = new LinearLayout.LayoutParams(iconButtonMaxSize/2,iconButtonMaxSize/2);
      reorderUpButton.setLayoutParams(paramImageUpdown);
      reorderDownButton.setLayoutParams(paramImageUpdown);
      
      reorderUpButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          ElipsListAdapter.IndexPath from;
          int eventAction = event.getAction();
          switch (eventAction) {
            case MotionEvent.ACTION_UP:
              // Position 0 has nothing above it. Otherwise the adapter picks the previous index
              // path, and the move is reported only when one exists.
              if (getPosition() > 0) {
                from=adapter.new IndexPath();
                adapter.positionToIndexPath(getPosition(),from);
                
                ElipsListAdapter.IndexPath to=adapter.new IndexPath();
                if (adapter.getPreviousIndexPath(from, to)){
                  ElipsPort.getInstance().listItemMoved(adapter.getUserData(),from.section,from.row,
                                                        to.section,to.row);
                }
              }
            break;
          }
          return true;
        }
      });
      
      reorderDownButton.setOnTouchListener(new OnTouchListener() {            
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          ElipsListAdapter.IndexPath from,to;
          int eventAction = event.getAction();
          switch (eventAction) {
            case MotionEvent.ACTION_UP:
              // The last position, numberOfItems-1, has nothing below it; getNextIndexPath then
              // decides the target the same way the up arrow does.
              if (getPosition() < adapter.numberOfItems-1) {
                from=adapter.new IndexPath();
                adapter.positionToIndexPath(getPosition(),from);
                
                to=adapter.new IndexPath();
                if (adapter.getNextIndexPath(from, to)){
                  ElipsPort.getInstance().listItemMoved(adapter.getUserData(),from.section,from.row,
                                                        to.section,to.row);
                }
              }
            break;
          }
          return true;
        }
      });
    }
    
    /**
     * Detaches only the content view and clears the reference, so later updateMode calls skip
     * resizing it while the icons stay; a second call does nothing.
     */
    public void removeContentView(){
      if (contentView!=null){
        super.removeView(contentView);
        contentView=null;
      }
    }
    
    public int getPosition() {
      return(position);
    }
    
    /**
     * Only event type 1 selects this row in its parent list, and other values are ignored. The
     * parent must be a ListView or the cast fails.
     */
    public void listItemTouchEvent(int event_type){
      if (event_type==1) {
        ElipsPort.getInstance().listSetSelectedPosition((ListView)getParent(),position,true);
      }
    }
    
    /**
     * w and h arrive as the whole row's size, each visible icon subtracts its width from w, and
     * the remainder becomes the content size. Example with iconButtonMaxSize 32 and w 320 in
     * editing mode, with an editable item, delete style, checkmark accessory and reordering
     * allowed: 320-32-32-16 = 240.
     */
    public void updateMode(int listUserData,int w,int h,int listMode,int style,int accessoryType,boolean canReorder,boolean isEditable,boolean shouldIndentWhileEditing){
      // EDIT BUTTON
      if (editingStyleButton!=null){
        int image=0;
        boolean visiblePicture=false;
        if (listMode==ElipsPort.LIST_MODE_EDITING){
          if (isEditable){
            switch (style){
              case ElipsPort.LIST_ITEM_EDITING_STYLE_INSERT :
                image=android.R.drawable.ic_menu_add;
                visiblePicture=true;
                break;
              case ElipsPort.LIST_ITEM_EDITING_STYLE_DELETE :
                image=android.R.drawable.ic_menu_delete;
                visiblePicture=true;
                break;
              default :
                // Any other style shows the icon only to indent the content; its image is 0, yet
                // it still takes its width from w.
                visiblePicture=shouldIndentWhileEditing;
                break;
            }
          }
        }
        editingStyleButton.setImageResource(image);
        if (visiblePicture){
          w-=iconButtonMaxSize;
          editingStyleButton.setVisibility(View.VISIBLE);
        } else {
          editingStyleButton.setVisibility(View.GONE);
        }
      }
      // ACCESSORY BUTTON
      if (accessoryTypeButton!=null){
        boolean visiblePicture=false;
        // The accessory icon shows in normal mode, or in editing mode when the item is editable;
        // any other mode hides it.
        if (isEditable && (listMode==ElipsPort.LIST_MODE_EDITING)){
          visiblePicture=true;
        } else if (listMode==ElipsPort.LIST_MODE_NORMAL) {
          visiblePicture=true;
        }
        int image=0;
        switch (accessoryType){
          case ElipsPort.LIST_ITEM_ACCESSORY_TYPE_DISCLOSURE_INDICATOR :
            image=android.R.drawable.ic_menu_info_details;
          break;
          case ElipsPort.LIST_ITEM_ACCESSORY_TYPE_DETAIL_DISCLOSURE :
            image=android.R.drawable.ic_menu_more;
          break;
          case ElipsPort.LIST_ITEM_ACCESSORY_TYPE_CHECKMARK :
            image=android.R.drawable.checkbox_on_background;
          break;
          // An unknown accessory type hides the icon whatever the mode.
          default :
            visiblePicture=false;
          break;
        }
        if (visiblePicture){
          accessoryTypeButton.setImageResource(image);
          w-=iconButtonMaxSize;
        }
        accessoryTypeButton.setVisibility(visiblePicture?View.VISIBLE:View.GONE);
      }
      
      // reorder
      if (reorderLinear!=null){
        boolean visiblePicture=(isEditable && listMode==ElipsPort.LIST_MODE_EDITING && canReorder);
        if (visiblePicture) {
          w-=iconButtonMaxSize/2;
        }
        reorderLinear.setVisibility(visiblePicture?View.VISIBLE:View.GONE);
      }
      
      if (contentView!=null){
        ViewGroup.LayoutParams currentParams = contentView.getLayoutParams();
        // Existing LinearLayout params are changed in place and reapplied only when the size
        // differs, because setLayoutParams requests a new layout; missing params or params of
        // another type are replaced outright.
        if (currentParams instanceof LinearLayout.LayoutParams){
          if (currentParams.width!=w || currentParams.height!=h){
            currentParams.width=w;
            currentParams.height=h;
            contentView.setLayoutParams(currentParams);
          }
        } else {
          contentView.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        }
      }
      if (userData!=0){
        ElipsPort.getInstance().listSetItemSize(listUserData,userData,w,h);
      }
    }
    
  }
