/*
 * Checks that an ElipsList shows the standin Engine's sectioned rows and reports taps, edits,
 * moves and data changes back to the engine. Each test starts the app and places list 100 on the
 * surface view, then calls show(), which registers the rows under data id 200 and lets layout run.
 * Engine.calls records every engine call as text, and the assertions match entries in it. Flat
 * positions count section headers when they are shown, so the default data lays out as header, two
 * rows, header, three rows.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.misatec.ElipsLabel;
import com.misatec.ElipsList;
import com.misatec.ElipsListAdapter;
import com.misatec.ElipsListDefaultItemLayout;
import com.misatec.ElipsListItemLayout;
import com.misatec.ElipsPort;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.Engine;
import standin.Engine.Row;
import standin.ShadowElipsListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    private ElipsPort port;
    private ElipsList list;
    private Row[][] rows;

    @Before
    public void setUp() throws Exception {
        StartedApp.start();
        port = ElipsPort.getInstance();
        list = (ElipsList) port.createList(100);
        port.addChildAt(ElipsPort.elipsSurfaceView, list, -1);
        // The list's children are read by flat position, and item() subtracts
        // getFirstVisiblePosition, so lookups stay correct after the list scrolls.
        port.setSize(list, 0, 0, 0, 320, 440);
        port.setVisibility(list, 0, 1);
        // Section 0 has two rows and section 1 has three; the null renderer on "Built" makes the
        // adapter ask the engine for the view (nativeGetView) instead of using the default item
        // layout.
        rows = new Row[][] {
            { new Row("DefaultListItemRenderer1", "One"), new Row("DefaultListItemRenderer2", "Two") },
            { new Row(null, "Built"), new Row("DefaultListItemRenderer3", "Three"), new Row("DefaultListItemRenderer4", "Four") },
        };
        rows[0][1].subtitle = "second";
    }

    /**
     * Engine.setList must come before listSetDataProvider so the adapter finds data id 200 already
     * filled in; the idle lets layout create the child views that the tests then read.
     */
    private void show(boolean headers) {
        Engine.setList(200, list, headers, new String[] { "First", "Second" }, rows);
        port.listSetDataProvider(list, 200);
        StartedApp.idle();
    }

    /**
     * Converts a flat adapter position into a child index, because getChildAt only counts the
     * views currently on screen.
     */
    private ElipsListItemLayout item(int position) {
        return (ElipsListItemLayout) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Sends only an ACTION_UP at (1,1); the edit buttons in these tests answer to that event
     * alone.
     */
    private void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * IndexPath is an inner class, so it has to be created through the adapter that will read it.
     */
    private ElipsListAdapter.IndexPath path(ElipsListAdapter adapter, int section, int row) {
        ElipsListAdapter.IndexPath p = adapter.new IndexPath();
        p.section = section;
        p.row = row;
        return p;
    }

    @Test
    public void listShowsTheEngineDataAndReportsWhatTheUserDoes() {
        // The assertions below show that tapping style 2 reports a delete and style 1 reports an
        // insert; row (1,1) is the only one that can be reordered.
        rows[0][0].editingStyle = 2;
        rows[0][0].editingAccessoryType = 1;
        rows[0][1].editingStyle = 1;
        rows[1][1].canReorder = true;
        show(true);

        // 2 headers + 2 rows + 3 rows = 7 flat positions.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("First", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(list.getChildAt(1) instanceof ElipsListDefaultItemLayout);
        assertEquals("Second", ((TextView) list.getChildAt(3)).getText().toString());
        // Child 4 is section 1 row 0, the engine-built row, and its text label sits at index 1
        // inside the item layout.
        ElipsLabel built = (ElipsLabel) ((ElipsListItemLayout) list.getChildAt(4)).getChildAt(1);
        assertEquals("Built", built.getText().toString());
        assertEquals(40, list.getChildAt(4).getHeight());
        // The handle returned for (1,0) is the same value the item layout keeps as userData, which
        // ties the view to the engine's object.
        int builtHandle = port.listGetItemAt(list, 1, 0);
        assertTrue(Engine.calls.contains("nativeGetView(200, 1, 0)"));
        assertEquals(builtHandle, ((ElipsListItemLayout) list.getChildAt(4)).userData);

        list.performItemClick(list.getChildAt(4), 4, 0);
        assertTrue(Engine.calls.contains("listItemSelected(200, 1, 0)"));

        // Mode 1 turns on editing; the idle rebinds the rows so their edit buttons exist before
        // they are tapped.
        port.listSetMode(list, 1);
        StartedApp.idle();
        // item(1) is (0,0) and item(2) is (0,1); item(5) is (1,1), the reorderable row.
        tap(item(1).editingStyleButton);
        tap(item(2).editingStyleButton);
        tap(item(1).accessoryTypeButton);
        assertEquals(View.VISIBLE, item(5).reorderLinear.getVisibility());
        tap(item(5).reorderUpButton);
        tap(item(5).reorderDownButton);
        assertTrue(Engine.calls.contains("listItemDeleted(200, 0, 0)"));
        assertTrue(Engine.calls.contains("listItemInserted(200, 0, 1)"));
        assertTrue(Engine.calls.contains("listAccessoryButtonTap(200, 0, 0)"));
        // Up moves row 1 of section 1 to row 0 and down moves it to row 2; both moves stay inside
        // section 1.
        assertTrue(Engine.calls.contains("listItemMoved(200, 1, 1, 1, 0)"));
        assertTrue(Engine.calls.contains("listItemMoved(200, 1, 1, 1, 2)"));
        // Editing is turned off for the row before leaving edit mode, and the reorder controls are
        // hidden after the rebind.
        rows[1][1].editable = false;
        port.listSetMode(list, 0);
        StartedApp.idle();
        assertEquals(View.GONE, item(5).reorderLinear.getVisibility());

        Engine.calls.clear();
        // Section 0 keeps only "Two", so the count drops from 7 to 6 and flat position 1 now shows
        // that row.
        rows[0] = new Row[] { rows[0][1] };
        port.listDataProviderChanged(list, 0, 0, 0, 0, 0);
        StartedApp.idle();
        assertEquals(6, list.getAdapter().getCount());
        ArrayList<View> shown = new ArrayList<View>();
        item(1).findViewsWithText(shown, "Two", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        // Only a prefix is matched because the data handle in the call varies.
        assertTrue(Engine.received("nativeReleaseDefaultItemData(200, "));

        Engine.calls.clear();
        // The handle is read again after the data change so that the release check below compares
        // against the current engine view.
        builtHandle = port.listGetItemAt(list, 1, 0);
        built = (ElipsLabel) item(3).getChildAt(1);
        // Changing the renderer releases the engine-built view and the default item data, and
        // removes the old label from its parent.
        port.listSetItemRenderer(list, "renderer");
        assertTrue(Engine.calls.contains("nativeReleaseView(200, " + builtHandle + ")"));
        assertTrue(Engine.received("nativeReleaseDefaultItemData(200, "));
        assertEquals(null, built.getParent());
    }

    @Test
    public void listSettingsTakeEffect() {
        // With the title colour flag set, the title text is expected to be opaque black.
        rows[0][0].titleColorSet = true;
        show(true);
        ArrayList<View> title = new ArrayList<View>();
        item(1).findViewsWithText(title, "One", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0xFF000000, ((TextView) title.get(0)).getCurrentTextColor());
        // An RGB value with no alpha gives a fully opaque 1-pixel divider; -1 removes the divider.
        port.listSetDividerColor(list, 0xFF0000);
        assertEquals(1, list.getDividerHeight());
        assertEquals(0xFFFF0000, ((ColorDrawable) list.getDivider()).getColor());
        port.listSetDividerColor(list, -1);
        assertNull(list.getDivider());
        // Section colours are also given without alpha and come back opaque, e.g. 0x00FF00 becomes
        // 0xFF00FF00.
        port.listSetSectionBackgroundColor(list, 0x00FF00);
        port.listSetSectionTextColor(list, 0x0000FF);
        port.listSetAlignment(list, "center");
        StartedApp.idle();
        TextView header = (TextView) list.getChildAt(0);
        assertEquals(0xFF00FF00, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(0xFF0000FF, header.getCurrentTextColor());
        assertEquals(Gravity.CENTER, header.getGravity());
        // With selection display off, the selector drawable is fully transparent.
        port.listShowSelection(list, 0);
        assertEquals(0, list.getSelector().getAlpha());

        ElipsListAdapter adapter = (ElipsListAdapter) list.getAdapter();
        // With headers shown, (1,0) is flat position 4: header, two rows, header.
        int y = adapter.getYForIndexPath(list, 1, 0);
        assertEquals(adapter.getYForPosition(list, 4), y);
        // At 100 pixels high the list has to scroll to reach section 1, so the scroll positions
        // below are not all zero.
        port.setSize(list, 0, 0, 0, 320, 100);
        StartedApp.idle();
        port.listSetVerticalScrollPosition(list, 1, 0);
        // Advancing the main looper clock by one second lets the scroll, which runs over time,
        // finish before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(y, port.listGetVerticalScrollPositionInPixels(list));
        assertEquals(1, port.listGetSectionPosition(list));
        port.listSetVerticalScrollPosition(list, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, port.listGetSectionPosition(list));
        assertEquals(1, port.listGetRowPosition(list));
        // One pixel past the top of position 3, which is section 1's header, is reported as
        // section 1 row 0.
        port.listSetVerticalScrollPositionInPixels(list, adapter.getYForPosition(list, 3) + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, port.listGetSectionPosition(list));
        assertEquals(0, port.listGetRowPosition(list));
        assertTrue(Engine.received("nativeReleaseDefaultItemData(200, "));
    }

    /** The engine's other data type, whose rows each have a view type of their own. */
    @Implements(value = ElipsListAdapter.class, isInAndroidSdk = false)
    public static class OwnRowsListAdapter extends ShadowElipsListAdapter {
        /**
         * Returning 1 makes each list in a test that uses this shadow take the other data type.
         */
        @Implementation
        protected int nativeGetDataType(int userData) {
            return 1;
        }
    }

    @Test
    @Config(shadows = OwnRowsListAdapter.class)
    public void anEmptyListOfTheOtherDataTypeIsShown() {
        // A single empty section with no headers gives no flat positions at all.
        rows = new Row[][] { {} };
        show(false);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void flatPositionsMapToSectionAndRow() {
        show(true);
        ElipsListAdapter adapter = (ElipsListAdapter) list.getAdapter();
        ElipsListAdapter.IndexPath p = adapter.new IndexPath();
        // Position 0 is section 0's header when headers are shown.
        assertTrue(adapter.positionToIndexPath(0, p));
        assertTrue(p.isSectionHeader);
        assertTrue(adapter.positionToIndexPath(4, p));
        assertEquals(1, p.section);
        assertEquals(0, p.row);
        assertFalse(p.isSectionHeader);
        // Position 7 is one past the last of the 7 positions, so the lookup fails.
        assertFalse(adapter.positionToIndexPath(7, p));
        assertEquals(4, adapter.getPositionForIndexPath(1, 0));
        // Position 3 is section 1's header, and headers are not clickable.
        assertFalse(adapter.isEnabled(3));

        // Without headers only the 5 rows remain, so (1,0) moves from position 4 to 2 and position
        // 0 is a clickable row.
        show(false);
        adapter = (ElipsListAdapter) list.getAdapter();
        assertEquals(5, adapter.getCount());
        assertTrue(adapter.positionToIndexPath(2, p));
        assertEquals(1, p.section);
        assertEquals(0, p.row);
        assertFalse(p.isSectionHeader);
        assertEquals(2, adapter.getPositionForIndexPath(1, 0));
        assertTrue(adapter.isEnabled(0));
    }

    @Test
    public void neighbouringIndexPathsCrossSections() {
        show(true);
        ElipsListAdapter adapter = (ElipsListAdapter) list.getAdapter();
        ElipsListAdapter.IndexPath to = adapter.new IndexPath();
        // Section 0 has two rows, so the row after (0,1) is the first row of section 1.
        assertTrue(adapter.getNextIndexPath(path(adapter, 0, 1), to));
        assertEquals(1, to.section);
        assertEquals(0, to.row);
        // (1,2) is the last row of the last section, so it has no next row.
        assertFalse(adapter.getNextIndexPath(path(adapter, 1, 2), to));
        assertTrue(adapter.getPreviousIndexPath(path(adapter, 1, 0), to));
        assertEquals(0, to.section);
        assertEquals(2, to.row);
        // (0,0) is the first row, so it has no previous row.
        assertFalse(adapter.getPreviousIndexPath(path(adapter, 0, 0), to));
    }

    @Test
    public void yOffsetSumsHeadersRowsAndDividers() {
        // Heights are given for section 0 only, and only positions 2 and 4 are measured, which are
        // reached through these two rows.
        rows[0][0].height = 30;
        rows[0][1].height = 50;
        show(true);
        ElipsListAdapter adapter = (ElipsListAdapter) list.getAdapter();
        int divider = list.getDividerHeight();
        int header = list.getChildAt(0).getHeight();
        assertEquals(0, adapter.getYForPosition(list, 0));
        // Every header and every row is followed by a divider; e.g. with a 20-pixel header and a
        // 1-pixel divider, position 2 starts at 20+1+30+1 = 52.
        assertEquals(header + divider + 30 + divider, adapter.getYForPosition(list, 2));
        assertEquals(2 * (header + divider) + 30 + 50 + 2 * divider, adapter.getYForPosition(list, 4));
    }
}
