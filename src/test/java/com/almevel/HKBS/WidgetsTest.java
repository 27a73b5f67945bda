/*
 * Checks the widgets that ElipsPort builds on the main surface: plain layouts, text fields and
 * areas, labels with styles and fonts, toggle buttons, HTML views, tab navigators, scrolling
 * panes, zoomable images, activity indicators, alerts and the modal text entry. Each test creates
 * a widget through the port, places it with place(), drives it with Android events or port calls,
 * and then checks both the view's state and the callbacks recorded in Engine.calls. setUp starts a
 * fresh Elips so Engine.calls begins empty, and surface is the port's main layout, which every
 * placed widget joins.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.method.DialerKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.misatec.Elips2DScrollView;
import com.misatec.ElipsActivityIndicator;
import com.misatec.ElipsCheckBox;
import com.misatec.ElipsEditText;
import com.misatec.ElipsHorizontalScrollView;
import com.misatec.ElipsLabel;
import com.misatec.ElipsLayout;
import com.misatec.ElipsPort;
import com.misatec.ElipsRadioButton;
import com.misatec.ElipsScrollView;
import com.misatec.ElipsZoomableImage;
import com.misatec.HTML;
import com.misatec.HtmlContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Elips elips;
    private ElipsPort port;
    private ElipsLayout surface;
    /**
     * Shared event clock in milliseconds; it only ever increases, so successive MotionEvents keep
     * later times across tests.
     */
    private static long time = 1000;

    @Before
    public void setUp() throws Exception {
        elips = StartedApp.start().get();
        port = ElipsPort.getInstance();
        surface = ElipsPort.elipsSurfaceView;
    }

    /** Adds a widget to the main surface, placed and shown as the engine does. */
    private <T extends View> T place(T widget, int x, int y, int w, int h) {
        port.addChildAt(surface, widget, -1);
        port.setSize(widget, 0, x, y, w, h);
        port.setVisibility(widget, 0, 1);
        // The idle lets layout and posted work finish, so getLeft, getWidth and drawn pixels
        // reflect the new frame when the caller checks them.
        StartedApp.idle();
        return widget;
    }

    private void touch(View view, int action, int x, int y) {
        // Each event comes 10 ms after the one before; the event is recycled after dispatch
        // because MotionEvent.obtain draws from a pool.
        time += 10;
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Draws the whole window into a new bitmap and reads one pixel, so overlaps between widgets
     * resolve as they do on screen.
     */
    private int pixel(int x, int y) {
        View window = elips.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void engineSurfaceWidgetsArePlacedDrawnAndTouched() {
        ElipsLayout widget = place((ElipsLayout) port.createWidget(1, 11), 10, 20, 100, 50);
        ElipsLayout other = place((ElipsLayout) port.createWidget(2, 12), 200, 200, 50, 50);
        assertEquals(10, widget.getLeft());
        assertEquals(20, widget.getTop());
        assertEquals(100, widget.getWidth());
        // (30, 40) lies inside the first widget, which sits at (10, 20) and is 100 by 50, while
        // (150, 150) lies outside both widgets and shows the surface colour.
        assertEquals(Engine.colourOf(1), pixel(30, 40));
        assertEquals(Engine.colourOf(0), pixel(150, 150));

        port.registerTouchScreen(widget, 11);
        // Touches go to the surface but are reported for widget 11 in its own coordinates: (30,
        // 40) becomes (20, 20), the drag to x 200 is still reported as 190 although it leaves the
        // widget, and (50, 45) becomes (40, 25).
        touch(surface, MotionEvent.ACTION_DOWN, 30, 40);
        touch(surface, MotionEvent.ACTION_MOVE, 200, 40);
        touch(surface, MotionEvent.ACTION_MOVE, 50, 45);
        touch(surface, MotionEvent.ACTION_UP, 50, 45);
        assertTrue(Engine.calls.contains("handleTouchScreen(11, 0, 0, 20, 20)"));
        assertTrue(Engine.calls.contains("handleTouchScreen(11, 5, 0, 190, 20)"));
        assertTrue(Engine.calls.contains("handleTouchScreen(11, 4, 0, 40, 25)"));
        assertTrue(Engine.calls.contains("handleTouchScreen(11, 3, 0, 40, 25)"));


        // Index 0 moves the view to the bottom of the drawing order, and an index equal to the
        // child count moves it to the top.
        port.setChildIndex(surface, other, 0);
        assertEquals(0, surface.indexOfChild(other));
        port.setChildIndex(surface, other, surface.getChildCount());
        assertEquals(surface.getChildCount() - 1, surface.indexOfChild(other));
        // The engine colour has no alpha, and the view ends up opaque, so 0x00FF00 becomes
        // 0xFF00FF00.
        port.setBackgroundColor(other, 0x00FF00);
        assertEquals(0xFF00FF00, ((ColorDrawable) other.getBackground()).getColor());
        // This call must leave the view INVISIBLE, which keeps its layout space, not GONE.
        port.setVisibility(other, 2, 0);
        assertEquals(View.INVISIBLE, other.getVisibility());
        port.removeChild(surface, widget);
        assertEquals(null, widget.getParent());
    }

    @Test
    public void textFieldsReportTypingButNotTextSetByCode() {
        ElipsEditText field = place((ElipsEditText) port.createEditText(31), 0, 0, 200, 40);
        port.registerForTextChanged(field, 31);
        port.registerForTextValidated(field, 31);
        // Text set through the port must not raise textChangedCallback even with a listener
        // registered; only typing does.
        port.editTextSetText(field, "set by code");
        assertEquals("set by code", port.editTextGetText(field));
        assertFalse(Engine.received("textChangedCallback"));

        port.registerFocus(field, 21);
        // Focusing through the port reports handleFocus with the id registered for focus, 21, not
        // the field's 31.
        port.setFocus(field, 1);
        assertTrue(Engine.calls.contains("handleFocus(21)"));
        // commitText on the input connection is how a keyboard inserts text, so it counts as
        // typing.
        field.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
        assertTrue(Engine.calls.contains("textChangedCallback(31)"));
        // IME_ACTION_DONE is the keyboard's done action, which validates the field.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Engine.calls.contains("textValidatedCallback(31)"));

        ElipsEditText area = place((ElipsEditText) port.createTextArea(32), 0, 50, 200, 80);
        port.registerForTextAreaChanged(area, 32);
        // A text area reports through its own callback and never through textChangedCallback.
        area.onCreateInputConnection(new EditorInfo()).commitText("typed", 1);
        assertTrue(Engine.calls.contains("textAreaChangedCallback(32)"));
        assertFalse(Engine.received("textChangedCallback(32)"));

        port.editTextSetPassword(field, 1);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // With 3 as the first keyboard argument the field must take a DialerKeyListener.
        port.editTextSetKeyboardParameters(field, 3, 0, 0);
        assertTrue(field.getKeyListener() instanceof DialerKeyListener);
        // Text colours gain full alpha as backgrounds do: 0x123456 becomes 0xFF123456.
        port.editTextSetColor(field, 0x123456);
        assertEquals(0xFF123456, field.getCurrentTextColor());
        // The two alignments combine into a single gravity, right with bottom.
        port.editTextSetAlignmentHorizontal(field, "right");
        port.editTextSetAlignmentVertical(field, "bottom");
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, field.getGravity());
        // Weight and style combine, so bold plus italic gives BOLD_ITALIC.
        port.editTextSetFontWeight(field, "bold");
        port.editTextSetFontStyle(field, "italic");
        assertEquals(Typeface.BOLD_ITALIC, field.getTypeface().getStyle());
        port.editTextSetTextSize(field, 30);
        assertEquals(30f, field.getTextSize(), 0.01);
    }

    @Test
    public void labelsTakeTheirStyleAndMeasureTheirText() {
        ElipsLabel label = place((ElipsLabel) port.createLabel(41), 0, 0, 300, 40);
        port.labelSetTextChangedFunction(label, 41);
        // Neither setting text through the port nor applying styles may raise
        // labelTextChangedCallback.
        port.textSetText(label, "Hello");
        assertFalse(Engine.received("labelTextChangedCallback"));
        port.labelSetTextSize(label, 20);
        port.labelSetFontWeight(label, "bold");
        port.labelSetFontStyle(label, "italic");
        port.labelSetTextDecoration(label, "underline");
        port.labelStylesApplied(label);
        // Size, weight, style and underline are all checked after labelStylesApplied.
        assertEquals(20f, label.getTextSize(), 0.01);
        assertTrue(label.getTypeface().isBold());
        assertTrue(label.getTypeface().isItalic());
        assertTrue(label.isUnderlined());
        assertFalse(Engine.received("labelTextChangedCallback"));

        // The measured width grows with the text, so the longer string must measure wider.
        int shortWidth = port.labelGetTextWidth(label);
        port.textSetText(label, "Hello, hello");
        assertTrue(port.labelGetTextWidth(label) > shortWidth);
        assertTrue(port.labelGetTextHeight(label) > 0);

        // A change made directly on the view, not through the port, raises the callback.
        label.setText("changed elsewhere");
        assertTrue(Engine.calls.contains("labelTextChangedCallback(41)"));

        ElipsLabel auto = place((ElipsLabel) port.createLabel(43), 0, 0, 100, 40);
        // With size auto on a label 100 wide, the text must be fitted so that its measured width
        // comes within 10 of 100; styles are applied both before and after the text is set.
        port.labelSetTextSize(auto, "auto");
        port.labelStylesApplied(auto);
        port.textSetText(auto, "Hello");
        port.labelStylesApplied(auto);
        assertTrue(auto.getTextSize() > 0);
        assertEquals(100, port.labelGetTextWidth(auto), 10);
    }

    @Test
    public void labelsUseARegisteredFontFileWhenPresent() throws Exception {
        new File(ElipsPort.workingDir + "/fonts").mkdirs();
        // Copies a system TrueType font into workingDir/fonts, so the test needs that font
        // installed on the host.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"), Paths.get(ElipsPort.workingDir + "/fonts/Deja.ttf"), StandardCopyOption.REPLACE_EXISTING);
        // Registers the family Deja from that file for bold; using the family with bold weight
        // must load the file instead of a system font.
        port.labelRegisterFont("Deja", "DejaBold", "/fonts/Deja.ttf", 1, 0);
        ElipsLabel label = place((ElipsLabel) port.createLabel(42), 0, 0, 300, 40);
        port.labelSetFontFamily(label, "Deja");
        port.labelSetFontWeight(label, "bold");
        port.labelStylesApplied(label);
        assertFalse(label.isSystemFont());

        // A family whose file is absent must fall back to a system font and still keep the bold
        // weight.
        port.labelRegisterFont("Missing", null, "/fonts/none.ttf", 0, 0);
        port.labelSetFontFamily(label, "Missing");
        port.labelStylesApplied(label);
        assertTrue(label.isSystemFont());
        assertTrue(label.getTypeface().isBold());
    }

    @Test
    public void checkBoxAndRadioButtonReportClicks() {
        ElipsCheckBox box = place((ElipsCheckBox) port.createCheckBox(51), 0, 0, 100, 40);
        port.toggleButtonSetClickedFunc(box, 51);
        box.performClick();
        // A click checks the box and reports the id that was set by toggleButtonSetClickedFunc.
        assertEquals(1, port.toggleButtonIsChecked(box));
        assertTrue(Engine.calls.contains("toggleButtonClickedCallback(51)"));
        port.toggleButtonSetEnabled(box, 0);
        assertEquals(0, port.toggleButtonIsEnabled(box));
        assertTrue(port.toggleButtonGetWidth(box) > 0);

        ElipsRadioButton radio = place((ElipsRadioButton) port.createRadioButton(52), 0, 50, 100, 40);
        port.toggleButtonSetClickedFunc(radio, 52);
        radio.performClick();
        assertTrue(radio.isChecked());
        // Equal first and last indexes mean the click was reported exactly once.
        assertEquals(1, Engine.calls.lastIndexOf("toggleButtonClickedCallback(52)") - Engine.calls.indexOf("toggleButtonClickedCallback(52)") + 1);
        Engine.calls.clear();
        // Clicking a checked radio button keeps it checked, and setting its state through the port
        // must not count as a click.
        radio.performClick();
        assertTrue(radio.isChecked());
        port.toggleButtonSetChecked(radio, 0);
        port.toggleButtonSetChecked(radio, 1);
        assertTrue(radio.isChecked());
        assertFalse(Engine.received("toggleButtonClickedCallback"));
    }

    @Test
    public void htmlViewLoadsMappedLocationsAndReportsPages() {
        // Text set before the view is placed must still be loaded once it is placed.
        HtmlContainer text = (HtmlContainer) port.createHTML(60);
        port.HTMLSetHtmlText(text, "<h2>December</h2>");
        place(text, 0, 0, 300, 300);
        assertEquals("<h2>December</h2>", shadowOf(text.getHTML()).getLastLoadData().data);

        HtmlContainer container = (HtmlContainer) port.createHTML(61);
        // Placing this view reports onHTMLDelayedCreation, and the app:/ location then loads from
        // the working directory.
        port.HTMLSetLocation(container, "app:/www/index.html");
        place(container, 0, 0, 300, 300);
        assertTrue(Engine.calls.contains("onHTMLDelayedCreation(61)"));
        HTML html = container.getHTML();
        assertEquals("file://" + ElipsPort.workingDir + "/www/index.html", shadowOf(html).getLastLoadedUrl());

        // Once the web view exists, locations and text take effect at once.
        port.HTMLSetLocation(container, "http://localhost/page");
        assertEquals("http://localhost/page", shadowOf(html).getLastLoadedUrl());
        port.HTMLSetHtmlText(container, "<b>hi</b>");
        assertEquals("<b>hi</b>", shadowOf(html).getLastLoadData().data);
        // Refresh, back and cookie clearing are checked only for not failing.
        port.HTMLRefresh(container);
        port.HTMLBack(container);
        port.HTMLClearCookies(container, "localhost");

        // The web view client's callbacks are called directly to simulate a page load and an
        // error; each must reach the engine with id 61, and the location change must carry its
        // URL.
        shadowOf(html).getWebViewClient().onPageStarted(html, "http://localhost/next", null);
        shadowOf(html).getWebViewClient().onPageFinished(html, "http://localhost/next");
        shadowOf(html).getWebViewClient().onReceivedError(html, -2, "down", "http://localhost/next");
        assertTrue(Engine.calls.contains("onHTMLLocationChanged(61, http://localhost/next)"));
        assertTrue(Engine.calls.contains("onHTMLPageStarted(61)"));
        assertTrue(Engine.calls.contains("onHTMLPageFinished(61)"));
        assertTrue(Engine.calls.contains("onHTMLError(61)"));

        // Removing the view reports onHTMLDelayedDestruction.
        port.removeChild(surface, container);
        assertTrue(Engine.calls.contains("onHTMLDelayedDestruction(61)"));
    }

    @Test
    public void htmlLocationsMapUnderTheWorkingDir() {
        HtmlContainer container = place((HtmlContainer) port.createHTML(62), 0, 0, 100, 100);
        String dir = ElipsPort.workingDir;
        String[][] cases = {
            { "file:///a.html", "file://" + dir + "/a.html" },
            { "file://b.html", "file://" + dir + "/b.html" },
            { "app-storage:/c.html", "file://" + dir + "/AppStorage/c.html" },
            { "/d.html", "file://" + dir + "/d.html" },
        };
        for (String[] c : cases) {
            port.HTMLSetLocation(container, c[0]);
            // The source location is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1], shadowOf(container.getHTML()).getLastLoadedUrl());
        }
    }

    @Test
    public void tabNavigatorShowsItemsAndReportsTheChosenTab() {
        ElipsLayout first = (ElipsLayout) port.createWidget(3, 71);
        ElipsLayout second = (ElipsLayout) port.createWidget(4, 72);
        TabHost tabs = place((TabHost) port.createTabNavigator(70), 0, 0, 300, 400);
        // Two tabs, each holding a content widget. The current tab must show the first widget, and
        // the engine must be told the tab area's size, where only x 0 and width 300 are fixed.
        port.tabNavigatorSetItems(tabs, new String[] { "One", "Two" }, new String[] { null, null }, new View[] { first, second }, 70);
        StartedApp.idle();
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(first, ((ViewGroup) tabs.getCurrentView()).getChildAt(0));
        assertTrue(Engine.received("tabNavigatorSetSize(70, 0, 300, "));

        // Clicking the second tab shows its widget and reports index 1 to the engine.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        StartedApp.idle();
        assertEquals(second, ((ViewGroup) tabs.getCurrentView()).getChildAt(0));
        assertTrue(Engine.calls.contains("tabNavigatorSetSelectedIndex(70, 1)"));
    }

    @Test
    public void contentPanesScrollWithinTheirContent() {
        // The argument pairs auto/off, off/on and auto/auto yield the vertical, horizontal and
        // two-way pane classes that the casts expect.
        ElipsScrollView vertical = place((ElipsScrollView) port.createContentPane(5, 81, "auto", "off"), 0, 0, 150, 300);
        // contentPaneScroll sets the content size, here 150 by 640 inside a pane 300 high.
        port.contentPaneScroll(vertical, 0, 0, 150, 640);
        ElipsHorizontalScrollView horizontal = place((ElipsHorizontalScrollView) port.createContentPane(5, 82, "off", "on"), 0, 0, 200, 120);
        port.contentPaneScroll(horizontal, 0, 0, 520, 120);
        StartedApp.idle();
        assertEquals(150, vertical.getChildAt(0).getWidth());
        assertEquals(640, vertical.getChildAt(0).getHeight());
        assertEquals(520, horizontal.getChildAt(0).getWidth());
        assertEquals(120, horizontal.getChildAt(0).getHeight());
        // Each step drags 250 px further, well past the content's range, so the scroll must stop
        // at its end: 640 - 300 = 340 vertically and 520 - 200 = 320 horizontally.
        for (int step = 0; step <= 4; step++) {
            touch(vertical, step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 75, 290 - 250 * step);
            touch(horizontal, step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 190 - 250 * step, 60);
        }
        assertEquals(340, vertical.getScrollY());
        assertEquals(320, horizontal.getScrollX());
        assertTrue(Engine.calls.contains("contentPaneScrolled(81, 0, 340)"));
        assertTrue(Engine.calls.contains("contentPaneScrolled(82, 320, 0)"));

        Elips2DScrollView pane = place((Elips2DScrollView) port.createContentPane(5, 83, "auto", "auto"), 0, 0, 100, 100);
        port.contentPaneScroll(pane, 0, 0, 300, 250);
        StartedApp.idle();
        assertEquals(300, pane.getChildAt(0).getWidth());

        // Dragging from (90, 90) to (40, 50) scrolls by (50, 40), which is within the 300 by 250
        // content's range of 200 by 150.
        touch(pane, MotionEvent.ACTION_DOWN, 90, 90);
        touch(pane, MotionEvent.ACTION_MOVE, 60, 70);
        touch(pane, MotionEvent.ACTION_MOVE, 40, 50);
        touch(pane, MotionEvent.ACTION_UP, 40, 50);
        assertEquals(50, pane.getScrollX());
        assertEquals(40, pane.getScrollY());
        assertTrue(Engine.calls.contains("contentPaneScrolled(83, 50, 40)"));

        // scrollTo clamps each axis: 1000 becomes the maximum 300 - 100 = 200, and -5 becomes 0.
        pane.scrollTo(1000, -5);
        assertEquals(200, pane.getScrollX());
        assertEquals(0, pane.getScrollY());
    }

    /**
     * Builds a two-pointer event with pointer 0 fixed at (50, 50) and pointer 1 at (x1, 50), so
     * changing x1 changes the spread between the fingers.
     */
    private MotionEvent pinch(int action, float x1) {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        properties[1].id = 1;
        coords[0].x = 50;
        coords[0].y = 50;
        coords[1].x = x1;
        coords[1].y = 50;
        return MotionEvent.obtain(0, ++time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomableImageZoomsByEngineAndByPinch() throws Exception {
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Writes a 40 by 30 red PNG into workingDir to serve as the image source.
        FileOutputStream out = new FileOutputStream(ElipsPort.workingDir + "/picture.png");
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ElipsZoomableImage zoom = place((ElipsZoomableImage) port.createZoomableImage(95), 0, 0, 300, 300);
        // The zoom is limited to the range 0.5 to 3.
        port.zoomImageSetMinZoom(zoom, 0.5);
        port.zoomImageSetMaxZoom(zoom, 3);
        port.zoomImageSetSource(zoom, "picture.png");
        assertTrue(Engine.received("zoomImageFrameChangedCb(95, "));
        // At zoom 2 the 40 by 30 image becomes 80 by 60, centred in the 300 by 300 view at (110,
        // 120).
        port.zoomImageSetZoom(zoom, 2);
        assertTrue(Engine.calls.contains("zoomImageZoomChangedCb(95, 2.0)"));
        assertTrue(Engine.received("zoomImageFrameChangedCb(95, 110, 120, 80, 60)"));
        Engine.calls.clear();
        // Setting the same source again keeps the current zoom, so the frame is unchanged.
        port.zoomImageSetSource(zoom, "picture.png");
        assertTrue(Engine.received("zoomImageFrameChangedCb(95, 110, 120, 80, 60)"));
        StartedApp.idle();
        // (150, 150) lies inside the frame, which spans x 110 to 190, and (200, 150) lies outside
        // it.
        assertEquals(Color.RED, pixel(150, 150));
        assertTrue(pixel(200, 150) != Color.RED);
        // A zoom of 10 is clamped to the maximum and reported as 3.0.
        port.zoomImageSetZoom(zoom, 10);
        assertTrue(Engine.calls.contains("zoomImageZoomChangedCb(95, 3.0)"));
        port.zoomImageSetZoom(zoom, 2);

        Engine.calls.clear();
        zoom.onTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The second finger lands at x 150, 100 from the first, and moves to 250, doubling the
        // spread; from zoom 2 that would give 4, which is clamped to 3.0.
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150));
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 250));
        zoom.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250));
        assertTrue(Engine.calls.contains("zoomImageZoomChangedCb(95, 3.0)"));

        Engine.calls.clear();
        // A one-finger drag must move the frame without changing the zoom.
        zoom.onTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        zoom.onTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_MOVE, 60, 55, 0));
        zoom.onTouchEvent(MotionEvent.obtain(0, ++time, MotionEvent.ACTION_UP, 60, 55, 0));
        assertTrue(Engine.received("zoomImageFrameChangedCb(95, "));
        assertFalse(Engine.received("zoomImageZoomChangedCb"));
    }

    @Test
    public void activityIndicatorRunsAndStops() {
        ElipsActivityIndicator indicator = place((ElipsActivityIndicator) port.createActivityIndicator(91), 0, 0, 60, 60);
        // Running shows the indicator's single child; style 1 makes it measure wider, and stopping
        // hides it without removing it.
        port.activityIndicatorRun(indicator, 1);
        assertEquals(View.VISIBLE, indicator.getChildAt(0).getVisibility());
        // measure(0, 0) passes UNSPECIFIED in both directions, so the measured width is the
        // child's natural size.
        indicator.getChildAt(0).measure(0, 0);
        int small = indicator.getChildAt(0).getMeasuredWidth();
        port.activityIndicatorSetStyle(indicator, 1);
        assertEquals(View.VISIBLE, indicator.getChildAt(0).getVisibility());
        indicator.getChildAt(0).measure(0, 0);
        assertTrue(indicator.getChildAt(0).getMeasuredWidth() > small);
        port.activityIndicatorRun(indicator, 0);
        assertEquals(View.INVISIBLE, indicator.getChildAt(0).getVisibility());
        assertEquals(1, indicator.getChildCount());
    }

    @Test
    public void alertButtonsReachOnDialogClosed() {
        // Each pair holds a button flag and the dialog button expected to carry it: 1 and 4 on the
        // positive button, 8 on the negative and 2 on the neutral.
        int[][] buttons = { { 1, DialogInterface.BUTTON_POSITIVE }, { 4, DialogInterface.BUTTON_POSITIVE },
            { 8, DialogInterface.BUTTON_NEGATIVE }, { 2, DialogInterface.BUTTON_NEUTRAL } };
        for (int[] b : buttons) {
            // Every alert offers flags 8 and 2 plus either 4 or 1, so the positive button shows
            // Yes or Ok; the clicked flag must come back to onDialogClosed with the 7 and 99
            // passed in.
            port.displayAlert("Title", "Message", null, 8 | 2 | (b[0] == 4 ? 4 : 1), 7, 99);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(b[0] == 4 ? "Yes" : (b[0] == 1 ? "Ok" : (b[0] == 8 ? "No" : "Cancel")), dialog.getButton(b[1]).getText().toString());
            dialog.getButton(b[1]).performClick();
            StartedApp.idle();
            assertTrue(Engine.calls.contains("onDialogClosed(" + b[0] + ", 7, 99)"));
        }
    }

    @Test
    public void modalTextEntryReturnsTypedOrOriginalText() {
        // The entry opens showing the given text, and OK must report the typed text and close the
        // popup.
        port.displayModalText("original", 0);
        PopupWindow popup = shadowOf(elips.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        EditText entry = content.findViewById(R.id.textEntry);
        assertEquals("original", entry.getText().toString());
        entry.setText("typed");
        ((Button) content.findViewById(R.id.okTextEntry)).performClick();
        assertTrue(Engine.calls.contains("textEntryClosed(typed)"));
        assertFalse(popup.isShowing());

        // Cancel must report the original text and drop what was typed.
        port.displayModalText("again", 1);
        popup = shadowOf(elips.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.textEntry)).setText("dropped");
        ((Button) popup.getContentView().findViewById(R.id.cancelTextEntry)).performClick();
        assertTrue(Engine.calls.contains("textEntryClosed(again)"));
    }
}
