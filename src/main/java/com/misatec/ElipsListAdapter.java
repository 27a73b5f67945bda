/*
 * Feeds an Android list view from list data held behind a native handle. setUserData reads the
 * section and row counts, and the adapter maps each flat list position to a section and row, with
 * one extra header position per section when sections are on. getView builds headers as text
 * views. It builds rows either as natively built item layouts or as default item layouts filled
 * from native item data, sized to the height the native side reports. Layouts holding native
 * content are tracked per position so a replaced one is released, and clearList releases them.
 */
package com.misatec;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class ElipsListAdapter extends BaseAdapter {
	
	/**
	 * Flat number of list entries: every row of every section, plus one header per section when
	 * sections are on.
	 */
	public int numberOfItems;
	/**
	 * Row counts per section, headers excluded, indexed by section and sized to numberOfSections.
	 */
	public int[] numberOfRows;
	
	// Section Data
	public int numberOfSections;
	private boolean hasSection;
	
	// User Data
	private int userData;
	/**
	 * Compared with DATA_TYPE_DATA; any other value gives each position its own view type.
	 */
	private int dataType;
	
	private final int VIEW_TYPE_ITEM = 0;
	private final int VIEW_TYPE_SECTION = 1;
	
	/**
	 * Stays 0 until the first header is laid out in getView, so the y offset methods count headers
	 * as 0 tall before that.
	 */
	private int sectionHeight = 0;
	
	// for Data Type
	private final int DATA_TYPE_DATA = 0; // default data
	
	private int listItemPosition; // position of the item currently built in getView()
	private int mode;
	
	private int sectionBackgroundColor = 0xffffffff; // with alpha
	private int sectionTextColor = 0xff000000; // with alpha
	private int sectionGravity = Gravity.LEFT;
	
	/**
	 * Shared scratch path overwritten by isEnabled, getItemViewType and getView; read it only
	 * right after positionToIndexPath fills it.
	 */
	private IndexPath indexPath = new IndexPath();
	/**
	 * Layouts holding native content. notifyListItemAdded keeps at most one per position, and
	 * clearList empties the list.
	 */
	private ArrayList<ElipsListItemLayout> listItemArray;
	
	public class IndexPath {
		public int section;
		public int row;
		/**
		 * With sections on, a header has row -1 and this flag set.
		 */
		public boolean isSectionHeader;
	}
	
	public ElipsListAdapter() {
		listItemArray = new ArrayList<ElipsListItemLayout>();
	}
	
	public void setSectionBackgroundColor(int color) {
		// -1 and -2 fall back to opaque white; any other value keeps its RGB with alpha forced
		// opaque, so 0x00ff00 becomes 0xff00ff00.
		if (color == -1 || color == -2)
			sectionBackgroundColor = 0xffffffff;
		else
			sectionBackgroundColor = 0xff000000 | color;
	}
	
	/**
	 * Same rule as the background color, but the fallback is opaque black.
	 */
	public void setSectionTextColor(int color) {
		if (color == -1 || color == -2)
			sectionTextColor = 0xff000000;
		else
			sectionTextColor = 0xff000000 | color;
	}
	
	public void setSectionGravity(int g) {
		sectionGravity = g;
	}
	
	/**
	 * Returns true when the data type or the section flag changed, since both change the view
	 * types and their count. Example: two sections with 3 and 1 rows and sections on give 2 + 3 +
	 * 1 = 6 items.
	 */
	public boolean setUserData(int _userData) {
		boolean checkLayout = false;
		
		userData = _userData;
		
		int oldDataType = dataType;
		dataType = nativeGetDataType(_userData);
		
		numberOfSections = nativeGetNumberOfSections(_userData);
		// A new array on every call, so its length always matches the current numberOfSections.
		numberOfRows = new int[numberOfSections];
		nativeGetNumberOfRows(_userData, numberOfSections, numberOfRows);
		
		boolean oldHasSection = hasSection; 
		hasSection = (nativeHasSection(_userData) != 0);
		
		if (hasSection)
			numberOfItems = numberOfSections;
		else
			numberOfItems = 0;
		
		for (int i = 0; i < numberOfSections; i++)
			numberOfItems += numberOfRows[i];
		
		if (oldDataType != dataType || oldHasSection != hasSection)
			checkLayout = true;
		
		return checkLayout;
	}
	
	public int getUserData() {
		return userData;
	}
	
	/**
	 * Registers a layout for listItemPosition, which getView sets before building. A different
	 * layout already registered at that position has its native view or default item data released
	 * and is dropped. The same layout is left as is and is not added twice. Only the first match
	 * is handled.
	 */
	public void notifyListItemAdded(ElipsListItemLayout parentView) {
		ElipsListItemLayout itemLayout;

		// check uniqueness
		Iterator<ElipsListItemLayout> it = listItemArray.iterator();
		while (it.hasNext()) {
			itemLayout = it.next();
			if (itemLayout.getPosition() == listItemPosition) {
				if (itemLayout == parentView)
					return; 
				
				// Release
				if (itemLayout.userData != 0) {
					nativeReleaseView(userData, itemLayout.userData);
					itemLayout.removeContentView();
					itemLayout.userData = 0;
				} else if (itemLayout.defItemData != 0) {
					nativeReleaseDefaultItemData(userData, itemLayout.defItemData);
					itemLayout.defItemData = 0;
				}
				
				listItemArray.remove(itemLayout);
				break;				
			}
		}
		
		listItemArray.add(parentView);
	}
	
	/**
	 * Only detaches content and clears the handles; nothing is released natively here, so the
	 * caller must release first, as clearList does.
	 */
	public void notifyListItemRemoved(ElipsListItemLayout itemLayout) {
		itemLayout.removeContentView();
		listItemArray.remove(itemLayout);
		itemLayout.userData = 0;
		itemLayout.defItemData = 0;
	}
	
	/**
	 * Section headers and positions past the end are not selectable.
	 */
	public boolean isEnabled(int position) {
		boolean enabled = true;
		if (hasSection) {
			if(!positionToIndexPath(position, indexPath)) {
				System.out.println("getItemViewType ====> ERROR");
				enabled = false;
			} else if (indexPath.isSectionHeader) {
				enabled = false; // can't use section header
			}
		}
		return enabled;
	}
	
	@Override
	public int getCount() {
		return numberOfItems;
	}
	
	@Override
	public Object getItem(int pos) {		
		return null;
	}
	
	@Override
	public long getItemId(int pos) {		
		return 0;
	}
	
	/**
	 * With default data, headers and out-of-range positions get VIEW_TYPE_SECTION and rows get
	 * VIEW_TYPE_ITEM. Other data types return the position itself, which getViewTypeCount matches
	 * by returning numberOfItems.
	 */
	public int getItemViewType(int position) {
		// non-default data types use one view type per position
		int type = position;
		if (dataType == DATA_TYPE_DATA) {
			type = VIEW_TYPE_ITEM;
			if (hasSection) {
				if(!positionToIndexPath(position, indexPath)) {
					type = VIEW_TYPE_SECTION;	
					System.out.println("Error: wrong list index in getItemViewType()");
				} else if (indexPath.isSectionHeader) {
					type = VIEW_TYPE_SECTION;					
				}
			}
		}
		
		return type;
	}
	
	/**
	 * This must stay consistent with getItemViewType. For non-default data it equals the item
	 * count, and at least 1, because a list needs one view type even when it is empty.
	 */
	public int getViewTypeCount() {
		int viewTypeCount = 1;
		if (dataType == DATA_TYPE_DATA) {
			if (hasSection)
				viewTypeCount++;
		} else if (numberOfItems > 0) {
			viewTypeCount = numberOfItems;
		}
	
		return viewTypeCount;
	}
	
	/**
	 * Subtracts each section's block size (rows, plus one header when sections are on) until the
	 * position goes negative; adding that remainder back gives the index inside the block, where 0
	 * is the header. Example with rows {3, 1} and sections on: position 5 leaves 1 after section
	 * 0, then 1 - 2 = -1, so the block index is 2 - 1 = 1, and minus the header that is row 0.
	 * Position 6 runs past every section and returns false.
	 */
	public boolean positionToIndexPath(int position, IndexPath indexPath) {
        int section = 0, row = 0;
        for (section = 0; section < numberOfSections; section++) {
            row = numberOfRows[section];
            if (hasSection)
            	row++;
            
            position -= row;
            if (position < 0) {
                row += position;
                break;
            }
        }
        indexPath.section = section;
        indexPath.row = row;
        if (hasSection)
        	indexPath.row--;
        
        indexPath.isSectionHeader = ((hasSection) && (row == 0));
        
        return (section < numberOfSections);
    }
	
	/**
	 * Without sections, rows are counted against numberOfItems within the same section. At the
	 * last row it returns false and leaves 'to' unchanged.
	 */
	public boolean getNextIndexPath(IndexPath from, IndexPath to) {
		boolean retVal = true;
		if (hasSection) {
			if (from.row < numberOfRows[from.section] - 1) {
				to.section = from.section;
				to.row = from.row + 1;
			} else if (from.section < numberOfSections - 1) {
				to.section = from.section + 1;
                to.row = 0;
			} else {
				retVal = false;
			}
		} else {
			if (from.row < numberOfItems  - 1) {
				to.section = from.section;
				to.row = from.row + 1;
			} else {
				retVal = false;
			}			
		}
		
		return retVal;
	}
	
	/**
	 * Moves to the previous section only when sections are on; at the very first row it returns
	 * false and leaves 'to' unchanged.
	 */
	public boolean getPreviousIndexPath(IndexPath from, IndexPath to) {
		boolean retVal = true;
		if (from.row > 0) {
			to.section = from.section;
			to.row = from.row - 1;
		} else if (hasSection && from.section > 0) {
			to.section = from.section - 1;
			// The moved row becomes the last of the previous section, which then holds
			// numberOfRows+1 rows, so its index is numberOfRows.
			to.row = numberOfRows[to.section];
		} else {
			retVal = false;
		}
		return retVal;
	}
	
	
	/**
	 * Fills the shared indexPath first, then builds an empty text view for an out-of-range
	 * position, a header text view, or a row layout. While the parent has zero width or height,
	 * headers and rows get a placeholder size of the surface width by its height plus 100, and
	 * rows get no native content.
	 */
	public View getView(int position, View oldView, ViewGroup parent) {
		ViewGroup.LayoutParams params = null;
		View newView = null;
		int itemHeight;
		int itemWidth = parent.getWidth();
		
		if(!positionToIndexPath(position, indexPath)) {
			System.out.println("Error: wrong list index in getView()");
			newView = new TextView(ElipsPort.elipsSurfaceView.getContext());
		} else if (indexPath.isSectionHeader) {
			TextView textView = (TextView) oldView;
			newView = textView;
			
			if (textView == null) {
				textView = new TextView(ElipsPort.elipsSurfaceView.getContext());
				newView = textView;
			}
			
			ViewGroup.LayoutParams oldParams = textView.getLayoutParams();
			
			if (itemWidth != 0 && parent.getHeight() != 0) {
				textView.setTextColor(sectionTextColor);
				textView.setBackgroundColor(sectionBackgroundColor);
				textView.setGravity(sectionGravity);
				textView.setText(nativeTitleForSection(userData, indexPath.section));
				// Measured once from the first header built, then kept for every later header and
				// for the y offset methods.
				if (sectionHeight == 0)
					sectionHeight = textView.getLineHeight() + 4; 
				
				// Existing list params are changed in place, and a relayout is requested only when
				// the size differs.
				if (oldParams instanceof android.widget.AbsListView.LayoutParams) {
					if (oldParams.width != parent.getWidth() || oldParams.height != sectionHeight) {
						oldParams.width = parent.getWidth();
						oldParams.height = sectionHeight;
						textView.requestLayout();
					}
				} else {
					// The third argument is the view type, matching VIEW_TYPE_SECTION.
					params = new AbsListView.LayoutParams(parent.getWidth(), sectionHeight, 1);
				}								
			} else {
				if(oldParams instanceof android.widget.AbsListView.LayoutParams) {
					if (oldParams.width != ElipsPort.elipsSurfaceView.getWidth() ||
							oldParams.height != ElipsPort.elipsSurfaceView.getHeight() + 100) {

						oldParams.width = ElipsPort.elipsSurfaceView.getWidth();
						oldParams.height = ElipsPort.elipsSurfaceView.getHeight() + 100;
						textView.requestLayout();
					}
				} else {
					params = new AbsListView.LayoutParams(ElipsPort.elipsSurfaceView.getWidth(), ElipsPort.elipsSurfaceView.getHeight() + 100, 1);
				}
			}

			if (params != null)
				textView.setLayoutParams(params);
			
		} else {
			if (itemWidth == 0 || parent.getHeight() == 0) {
				if (oldView == null) {
					oldView = new ElipsListItemLayout(ElipsPort.elipsSurfaceView.getContext(), this);
				}
				ElipsListItemLayout elipsItemLayout = (ElipsListItemLayout) oldView;
				elipsItemLayout.setPosition(position);
				
				newView = oldView;
				
				params = newView.getLayoutParams();
				if (params instanceof android.widget.AbsListView.LayoutParams) {
					if (params.width != ElipsPort.elipsSurfaceView.getWidth() ||
							params.height != ElipsPort.elipsSurfaceView.getHeight() + 100) {
						params.width = ElipsPort.elipsSurfaceView.getWidth();
						params.height = ElipsPort.elipsSurfaceView.getHeight() + 100;
						newView.requestLayout();
					}
				} else {
					params = new AbsListView.LayoutParams(ElipsPort.elipsSurfaceView.getWidth(), ElipsPort.elipsSurfaceView.getHeight() + 100);	
					newView.setLayoutParams(params);
				}
				
			} else {
				// In this mode the row gets only its native height and no content.
				if (ElipsPort.isListItemForSize) {
					if (oldView == null) {
						oldView = new ElipsListItemLayout(ElipsPort.elipsSurfaceView.getContext(), this);
					}
					ElipsListItemLayout elipsItemLayout = (ElipsListItemLayout) oldView;
					elipsItemLayout.setPosition(position);
					
					newView = oldView;
	
					itemHeight = nativeGetRowHeight(userData, indexPath.section, indexPath.row);
					
					ViewGroup.LayoutParams oldParams = newView.getLayoutParams();
					if (oldParams instanceof android.widget.AbsListView.LayoutParams) {
						if (oldParams.width != parent.getWidth() || oldParams.height != itemHeight) {
							oldParams.width = parent.getWidth();
							oldParams.height = itemHeight;
							newView.requestLayout();
						}
					} else {
						params = new AbsListView.LayoutParams(parent.getWidth(), itemHeight);
						newView.setLayoutParams(params);
					}
					
				} else {
					// keep the data provider from being reset while the item is built
					ElipsPort.discardListSetDataProvider = true;
					
					ElipsListDefaultItemData dfItemData = new ElipsListDefaultItemData();	
					// A zero result means the row has no default item data, so its content comes
					// from nativeGetView or nativeUpdateView.
					int _defItemData = nativeGetDefaultItemData(userData, indexPath.section, indexPath.row, dfItemData);
					if (_defItemData == 0) {
						ElipsListItemLayout itemLayout;
						if (oldView == null) {
							itemLayout = new ElipsListItemLayout(ElipsPort.elipsSurfaceView.getContext(), this);
							// listItemPosition is set before the native call because
							// notifyListItemAdded reads it; listParentView is cleared right after.
							ElipsPort.listParentView = itemLayout;
							listItemPosition = position;
							newView = itemLayout;
							itemLayout.userData = nativeGetView(userData, indexPath.section, indexPath.row);
							ElipsPort.listParentView = null;
						} else {
							itemLayout = (ElipsListItemLayout) oldView;
							ElipsPort.listParentView = itemLayout;
							listItemPosition = position;
							if (itemLayout.userData == 0) {
								itemLayout.userData = nativeGetView(userData, indexPath.section, indexPath.row);
							} else {
								// A reused layout that already holds a native view is updated, and
								// the returned handle replaces the old one.
								itemLayout.userData = nativeUpdateView(userData, indexPath.section, indexPath.row, itemLayout.userData);
							}
							ElipsPort.listParentView = null;
						}
						newView = itemLayout;
					} else {
						// A default-item view is reused only if it was built for this same
						// position and its data was not released since (a data change releases
						// it). Otherwise a new one is created and registered.
						if (oldView != null && ((ElipsListItemLayout)oldView).defItemData != 0 && 
								((ElipsListItemLayout)oldView).getPosition() == position) {
							newView = oldView;
							listItemPosition = position;
						} else {
							ElipsListDefaultItemLayout dfItemLayout = new ElipsListDefaultItemLayout(this, dfItemData, itemWidth);
							listItemPosition = position;
							newView = dfItemLayout;
							// Registering releases the layout previously held at this position;
							// the new layout's handle is set only after that.
							notifyListItemAdded((ElipsListItemLayout)newView);
							((ElipsListItemLayout) newView).defItemData = _defItemData;
						}
						
					}
					((ElipsListItemLayout)newView).setPosition(position);
					
					// check for item height
					itemHeight = nativeGetRowHeight(userData, indexPath.section, indexPath.row);
					
					ViewGroup.LayoutParams oldParams = newView.getLayoutParams();
					if (oldParams instanceof android.widget.AbsListView.LayoutParams) {
						if (oldParams.width != itemWidth || itemHeight != oldParams.height) {
							oldParams.width = itemWidth;
							oldParams.height = itemHeight;
							newView.requestLayout();
						}
					} else {
						params = new AbsListView.LayoutParams(itemWidth, itemHeight);
						newView.setLayoutParams(params);
					}
					
					ElipsPort.discardListSetDataProvider = false;
					
					// apply list properties
					{
						ElipsListProperties prop = new ElipsListProperties();
						// Properties are read on every bind, so the accessory follows the current
						// mode set by setMode.
						ElipsPort.getInstance().listGetProperties(getUserData(), indexPath.section, indexPath.row, prop);

						int editingStyle = prop.getEditingStyle();
						// Editing mode takes the editing accessory, and any other mode the normal one.
						int accessoryType = (mode == ElipsPort.LIST_MODE_EDITING ? prop.getEditingAccessoryType() : prop.getAccessoryType());
						boolean canReorder = (prop.getCanReorder() != 0);
						boolean isEditable = (prop.getIsEditable() != 0);
						boolean shouldIndentWhileEditing = (prop.getShouldIndentWhileEditing() != 0);

						((ElipsListItemLayout)newView).updateMode(getUserData(),
								itemWidth, itemHeight, mode, editingStyle, accessoryType,
								canReorder, isEditable, shouldIndentWhileEditing);
					}
				}
						
			}
			
		}								
	
		return newView;
	}
	
	/**
	 * Returns the y offset of a flat position. Headers count as sectionHeight and every entry
	 * adds one divider height.
	 */
	public int getYForPosition(ListView list, int position) {
		int n;
		int h = 0;
		
		for (int section = 0; section < numberOfSections; section++) {
			// The inner break leaves only the row loop; this check then stops the section loop.
			if (position == 0) {
				break;
			}
			
			n = numberOfRows[section];
			
			if (hasSection) {
				h += sectionHeight + list.getDividerHeight();
				position--;
				if (position == 0)
					break;
			}
			
			for(int row = 0; row < n; row++) {
				h += nativeGetRowHeight(userData, section, row) + list.getDividerHeight(); 
				position--;

				if (position == 0)
					break;
			}
		}
		
		return h;
	}
	
	/**
	 * Returns the y offset of a row from section and row. It relies on sectionHeight having been
	 * set by getView.
	 */
	public int getYForIndexPath(ListView list, int section, int row) {
		
		// sum the heights of the preceding sections
		int h = 0;

		for (int s = 0; s < section; s++) {
			int n = numberOfRows[s];
			
			if (hasSection) {
				h += sectionHeight + list.getDividerHeight();
			}
			
			for(int r = 0; r < n; r++) {
				h += nativeGetRowHeight(userData, s, r) + list.getDividerHeight(); 
			}
		}
		
		// The target section's own header sits above its first row, so it is counted too.
		if (hasSection) {
				h += sectionHeight + list.getDividerHeight();
		}
		
		for (int r = 0; r < row; r++) {
			h += nativeGetRowHeight(userData, section, r) + list.getDividerHeight();
		}	
						
		return h;
	}

	/**
	 * Inverse of positionToIndexPath: with rows {3, 1} and sections on, section 1 row 0 gives 1 +
	 * 3 + 1 + 0 = 5.
	 */
	public int getPositionForIndexPath(int section, int row) {
		int position = 0;
		for(int i = 0; i < section; i++) {
			if (hasSection)
				position++;
			position += numberOfRows[i];
		}
		
		if (hasSection)
			position++;
		
		position += row;
		return position;
	}
	
	/**
	 * Read by getView to choose the editing or the normal accessory.
	 */
	public void setMode(int _mode) {
		mode = _mode;
	}
	
	/**
	 * Each pass handles element 0, because notifyListItemRemoved shrinks the array. Releasing a
	 * native view may already remove its layout through ElipsPort.removeChild; removing it again
	 * does nothing.
	 */
	public void clearList() {
		int s = listItemArray.size();
		ElipsListItemLayout itemLayout;
		for(int i = 0; i < s; i++) {
			itemLayout = listItemArray.get(0);
			// Each layout is published as listParentView during its native release, and the field
			// is cleared once all are done.
			ElipsPort.listParentView = itemLayout;
			if (itemLayout.userData != 0)
				nativeReleaseView(userData, itemLayout.userData);
			else if (itemLayout.defItemData != 0) {
				nativeReleaseDefaultItemData(userData, itemLayout.defItemData);
			}
			notifyListItemRemoved(itemLayout);
		}
		
		ElipsPort.listParentView = null;
	}
	
	private native int nativeHasSection(int userData);

	private native int nativeGetNumberOfSections(int userData);
	
	/**
	 * setUserData allocates this array with numberOfSections entries before the call and reads the
	 * row counts from it afterwards.
	 */
	private native void nativeGetNumberOfRows(int userData, int numberOfSections, int[] numberOfRows);
	
	private native int nativeGetDataType(int userData);
	
	private native int nativeGetRowHeight(int userData, int section, int row);
	
	private native String nativeTitleForSection(int userData, int section);
	
	private native int nativeGetView(int userData, int section, int row);
	
	private native int nativeUpdateView(int userData, int section, int row, int viewData);
	
	private native int nativeGetDefaultItemData(int userData, int section, int row, ElipsListDefaultItemData defItemData);
	
	public native void nativeReleaseView(int userData, int viewData);
	
	public native void nativeReleaseDefaultItemData(int userData, int defItemData);	
}
