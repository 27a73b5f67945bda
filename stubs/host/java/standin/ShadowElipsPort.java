/*
 * Stand-in for the engine's side of ElipsPort (see Engine): a Robolectric shadow that implements
 * its natives. Each call is kept and printed; create() makes the main widget as the engine does
 * at its start, doNeedDisplay paints the asked area in the widget's colour, the back key goes
 * back, the payments observer's complex items are kept as a tree, and the answers (menu, list
 * properties) come from Engine's model.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.misatec.ElipsListProperties;
import com.misatec.ElipsPort;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = ElipsPort.class, isInAndroidSdk = false)
public class ShadowElipsPort {

    @RealObject
    private ElipsPort port;

    @Implementation
    protected void create() {
        Engine.record("create");
        port.createMainWidget(0, 1);
    }

    @Implementation
    public boolean doNeedDisplay(int flexWidgetIndex, int x, int y, int width, int height, Bitmap bitmap, int bufferWidth, int bufferHeight, boolean isOpaque) {
        Engine.record("doNeedDisplay", flexWidgetIndex, x, y, width, height, bitmap, bufferWidth, bufferHeight, isOpaque);
        Paint paint = new Paint();
        paint.setColor(Engine.colourOf(flexWidgetIndex));
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return true;
    }

    @Implementation
    public void dispatchKeyEvent(int keyCode, int keyAction, int altKey) {
        Engine.record("dispatchKeyEvent", keyCode, keyAction, altKey);
        if (keyCode == KeyEvent.KEYCODE_BACK && keyAction == KeyEvent.ACTION_UP)
            port.doBackAction();
    }

    @Implementation
    public void applicationGetMenu() {
        Engine.record("applicationGetMenu");
        if (Engine.menuLabels != null)
            port.applicationSetMenu(0, Engine.menuLabels, Engine.menuIcons);
    }

    @Implementation
    public void screenStackGetMenu(int flexWidgetIndex) {
        Engine.record("screenStackGetMenu", flexWidgetIndex);
        if (Engine.menuLabels != null)
            port.applicationSetMenu(flexWidgetIndex, Engine.menuLabels, Engine.menuIcons);
    }

    /** The callers pass the list's data provider first, then the section and the row. */
    @Implementation
    public void listGetProperties(int userData, int section, int row, ElipsListProperties ret) {
        Engine.record("listGetProperties", userData, section, row);
        Engine.Row item = Engine.row(userData, section, row);
        ret.setEditingStyle(item.editingStyle);
        ret.setAccessoryType(item.accessoryType);
        ret.setEditingAccessoryType(item.editingAccessoryType);
        ret.setCanReorder(item.canReorder ? 1 : 0);
        ret.setIsEditable(item.editable ? 1 : 0);
    }

    @Implementation
    public String listGetItemEditingDescription(int section, int row, int editingStyle) {
        Engine.record("listGetItemEditingDescription", section, row, editingStyle);
        return editingStyle == 1 ? "Insert" : (editingStyle == 2 ? "Delete" : "");
    }

    /** A complex item of the payments observer: a value, an array (children) or a dictionary (keys and children). */
    static class Item {
        Object value;
        String[] keys;
        int[] children;
    }

    private static final Map<Integer, Item> complexItems = new HashMap<Integer, Item>();
    private static int nextItem = 0;

    private static Item items(int handle) {
        return complexItems.get(handle);
    }

    /** The item as a tree: {key: value, ...}, [value, ...], a quoted string, or the value. */
    static String describe(int handle) {
        Item item = complexItems.get(handle);
        if (item == null || (item.children == null && item.value == null))
            return "null";
        if (item.children == null)
            return (item.value instanceof String) ? "\"" + item.value + "\"" : String.valueOf(item.value);
        StringBuilder s = new StringBuilder(item.keys != null ? "{" : "[");
        for (int i = 0; i < item.children.length; i++)
            s.append(i == 0 ? "" : ", ").append(item.keys != null ? item.keys[i] + ": " : "").append(describe(item.children[i]));
        return s.append(item.keys != null ? "}" : "]").toString();
    }

    @Implementation
    protected int inappPaymentsCreateComplexItem() {
        Engine.record("inappPaymentsCreateComplexItem");
        complexItems.put(++nextItem, new Item());
        return nextItem;
    }

    @Implementation
    protected int inappPaymentsFreeComplexItem(int properties) {
        Engine.record("inappPaymentsFreeComplexItem", properties);
        Item item = complexItems.remove(properties);
        if (item != null && item.children != null)
            for (int child : item.children)
                inappPaymentsFreeComplexItem(child);
        return 0;
    }

    @Implementation
    protected int textValidatedCallback(int userData) {
        Engine.record("textValidatedCallback", userData);
        return 0;
    }

    @Implementation
    public static boolean handleTouchScreen(int touchScreenUserData, int touchAction, int touchCount, int X, int Y) {
        Engine.record("handleTouchScreen", touchScreenUserData, touchAction, touchCount, X, Y);
        return true;
    }

    @Implementation
    public void screenStackAdd(int flexWidgetIndex) {
        Engine.record("screenStackAdd", flexWidgetIndex);
    }

    @Implementation
    public void screenStackRemove(int flexWidgetIndex) {
        Engine.record("screenStackRemove", flexWidgetIndex);
    }

    @Implementation
    public void screenStackEnterScreenView(int flexWidgetIndex) {
        Engine.record("screenStackEnterScreenView", flexWidgetIndex);
    }

    @Implementation
    public void screenStackExitScreenView(int flexWidgetIndex) {
        Engine.record("screenStackExitScreenView", flexWidgetIndex);
    }

    @Implementation
    public static void screenSizeChanged(int width, int height) {
        Engine.record("screenSizeChanged", width, height);
    }

    @Implementation
    public void applicationCallMenuItem(int indexItem) {
        Engine.record("applicationCallMenuItem", indexItem);
    }

    @Implementation
    public void screenStackCallMenuItem(int flexWidgetIndex,int indexItem) {
        Engine.record("screenStackCallMenuItem", flexWidgetIndex, indexItem);
    }

    @Implementation
    public void doIterationFunction() {
        Engine.record("doIterationFunction");
    }

    @Implementation
    public void screenStackSetSize(int flexWidgetIndex,int width, int height) {
        Engine.record("screenStackSetSize", flexWidgetIndex, width, height);
    }

    @Implementation
    protected void init(String documentsPath, int apiLevel) {
        Engine.record("init", documentsPath, apiLevel);
    }

    @Implementation
    public void textEntryClosed(String text) {
        Engine.record("textEntryClosed", text);
    }

    @Implementation
    public void destroy() {
        Engine.record("destroy");
    }

    @Implementation
    public void clearBuffer(int flexWidgetIndex, int x, int y, int width, int height, Bitmap bitmap, int bufferWidth, int bufferHeight, boolean isOpaque) {
        Engine.record("clearBuffer", flexWidgetIndex, x, y, width, height, bitmap, bufferWidth, bufferHeight, isOpaque);
    }

    @Implementation
    protected void textAreaChangedCallback(int userData) {
        Engine.record("textAreaChangedCallback", userData);
    }

    @Implementation
    protected void textChangedCallback(int userData) {
        Engine.record("textChangedCallback", userData);
    }

    @Implementation
    public void handleFocus(int userData) {
        Engine.record("handleFocus", userData);
    }

    @Implementation
    protected void labelTextChangedCallback(int userData) {
        Engine.record("labelTextChangedCallback", userData);
    }

    @Implementation
    protected void toggleButtonClickedCallback(int userData) {
        Engine.record("toggleButtonClickedCallback", userData);
    }

    @Implementation
    public void notificationRegistrationSuccessCallback(String registerId) {
        Engine.record("notificationRegistrationSuccessCallback", registerId);
    }

    @Implementation
    public void notificationRegistrationErrorCallback(String error) {
        Engine.record("notificationRegistrationErrorCallback", error);
    }

    @Implementation
    public void notificationReceivedCallbackInit(int length) {
        Engine.record("notificationReceivedCallbackInit", length);
    }

    @Implementation
    public void notificationReceivedCallbackSetItem(int index, String key, String value) {
        Engine.record("notificationReceivedCallbackSetItem", index, key, value);
    }

    @Implementation
    public void notificationReceivedCallback() {
        Engine.record("notificationReceivedCallback");
    }

    @Implementation
    public void notificationUnregisterCallback() {
        Engine.record("notificationUnregisterCallback");
    }

    @Implementation
    public void onHTMLPageStarted(int userData) {
        Engine.record("onHTMLPageStarted", userData);
    }

    @Implementation
    public void onHTMLPageFinished(int userData) {
        Engine.record("onHTMLPageFinished", userData);
    }

    @Implementation
    public void onHTMLError(int userData) {
        Engine.record("onHTMLError", userData);
    }

    @Implementation
    public void onHTMLLocationChanged(int userData, String location) {
        Engine.record("onHTMLLocationChanged", userData, location);
    }

    @Implementation
    public void onHTMLDelayedDestruction(int userData) {
        Engine.record("onHTMLDelayedDestruction", userData);
    }

    @Implementation
    public void onHTMLDelayedCreation(int userData) {
        Engine.record("onHTMLDelayedCreation", userData);
    }

    @Implementation
    public void addressBookEntryFoundCallback(int callbackUserData, String contactId, String fullname, String[] values, int[] valueTypes, String[] labels, int[] labelTypes, String[] labelSubTypes, int[] subTypes, int count, int index, int total) {
        Engine.record("addressBookEntryFoundCallback", callbackUserData, contactId, fullname, values, valueTypes, labels, labelTypes, labelSubTypes, subTypes, count, index, total);
    }

    @Implementation
    public void memoryFull() {
        Engine.record("memoryFull");
    }

    @Implementation
    public void storeImageAbortedCallback() {
        Engine.record("storeImageAbortedCallback");
    }

    @Implementation
    public void storeImageDoneCallback() {
        Engine.record("storeImageDoneCallback");
    }

    @Implementation
    protected void onDialogClosed(int buttonType, int callback, int callbackUserData) {
        Engine.record("onDialogClosed", buttonType, callback, callbackUserData);
    }

    @Implementation
    public static void contentPaneScrolled(int userData, int x, int y) {
        Engine.record("contentPaneScrolled", userData, x, y);
    }

    @Implementation
    public static void zoomImageZoomChangedCb(int userData, double zoom) {
        Engine.record("zoomImageZoomChangedCb", userData, zoom);
    }

    @Implementation
    public static void zoomImageFrameChangedCb(int userData, int x, int y, int w, int h) {
        Engine.record("zoomImageFrameChangedCb", userData, x, y, w, h);
    }

    @Implementation
    public void listSetItemSize(int listUserData, int itemUserData, int width, int height) {
        Engine.record("listSetItemSize", listUserData, itemUserData, width, height);
    }

    @Implementation
    public void listAccessoryButtonTap(int userData, int section, int row) {
        Engine.record("listAccessoryButtonTap", userData, section, row);
    }

    @Implementation
    public void listItemSelected(int userData, int section, int row) {
        Engine.record("listItemSelected", userData, section, row);
    }

    @Implementation
    public void listItemDeleted(int userData, int section, int row) {
        Engine.record("listItemDeleted", userData, section, row);
    }

    @Implementation
    public void listItemInserted(int userData, int section, int row) {
        Engine.record("listItemInserted", userData, section, row);
    }

    @Implementation
    public void listItemMoved(int userData, int fromSection, int fromRow, int toSection, int toRow) {
        Engine.record("listItemMoved", userData, fromSection, fromRow, toSection, toRow);
    }

    @Implementation
    protected void applicationActivateCallback() {
        Engine.record("applicationActivateCallback");
    }

    @Implementation
    protected void applicationDeactivateCallback() {
        Engine.record("applicationDeactivateCallback");
    }

    @Implementation
    public void playAudioEndCallback() {
        Engine.record("playAudioEndCallback");
    }

    @Implementation
    public void playVideoEndCallback() {
        Engine.record("playVideoEndCallback");
    }

    @Implementation
    public void tabNavigatorSetSelectedIndex(int userData, int index) {
        Engine.record("tabNavigatorSetSelectedIndex", userData, index);
    }

    @Implementation
    public void tabNavigatorSetSize(int userData, int x, int y, int w) {
        Engine.record("tabNavigatorSetSize", userData, x, y, w);
    }

    @Implementation
    public void proxyAsyncReturn(String key, String returnValue) {
        Engine.record("proxyAsyncReturn", key, returnValue);
    }

    @Implementation
    public void proxyExec(String func, String arg, String key) {
        Engine.record("proxyExec", func, arg, key);
    }

    @Implementation
    protected void locationChangedCallback(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, int timestamp) {
        Engine.record("locationChangedCallback", latitude, longitude, altitude, speed, bearing, accuracy, timestamp);
    }

    @Implementation
    protected void accelerometerEventCallback(double x, double y, double z, double timestamp) {
        Engine.record("accelerometerEventCallback", x, y, z, timestamp);
    }

    @Implementation
    protected void gyroscopeEventCallback(double x, double y, double z, double timestamp) {
        Engine.record("gyroscopeEventCallback", x, y, z, timestamp);
    }

    @Implementation
    protected void inappPaymentsComplexItemSetBooleanValue(int items, int newValue) {
        Engine.record("inappPaymentsComplexItemSetBooleanValue", items, newValue);
        items(items).value = newValue != 0;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetIntValue(int items, int newValue) {
        Engine.record("inappPaymentsComplexItemSetIntValue", items, newValue);
        items(items).value = newValue;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetLongValue(int items, int newValue) {
        Engine.record("inappPaymentsComplexItemSetLongValue", items, newValue);
        items(items).value = (long) newValue;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetDoubleValue(int items, double newValue) {
        Engine.record("inappPaymentsComplexItemSetDoubleValue", items, newValue);
        items(items).value = newValue;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetStringValue(int items, String newValue) {
        Engine.record("inappPaymentsComplexItemSetStringValue", items, newValue);
        items(items).value = newValue;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetDictionary(int items, int dictLength) {
        Engine.record("inappPaymentsComplexItemSetDictionary", items, dictLength);
        items(items).keys = new String[dictLength];
        items(items).children = new int[dictLength];
    }

    @Implementation
    protected void inappPaymentsComplexItemSetArray(int items, int arrayLength) {
        Engine.record("inappPaymentsComplexItemSetArray", items, arrayLength);
        items(items).children = new int[arrayLength];
    }

    @Implementation
    protected void inappPaymentsComplexItemSetDateValue(int items, Date newValue) {
        Engine.record("inappPaymentsComplexItemSetDateValue", items, newValue);
        items(items).value = newValue;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetKeyAtIndex(int items, int index, String key) {
        Engine.record("inappPaymentsComplexItemSetKeyAtIndex", items, index, key);
        items(items).keys[index] = key;
    }

    @Implementation
    protected void inappPaymentsComplexItemSetMultipleValueAtIndex(int items, int index, int nativeProperties) {
        Engine.record("inappPaymentsComplexItemSetMultipleValueAtIndex", items, index, nativeProperties);
        items(items).children[index] = nativeProperties;
    }

    @Implementation
    protected void inappPaymentsEnabledCallback(int supported) {
        Engine.record("inappPaymentsEnabledCallback", supported);
    }

    @Implementation
    protected void inappPaymentsErrorCallback(int errorCode, String errorDescription) {
        Engine.record("inappPaymentsErrorCallback", errorCode, errorDescription);
    }

    @Implementation
    protected void inappPaymentsUpdatedCallback(int properties) {
        Engine.record("inappPaymentsUpdatedCallback", describe(properties));
    }

    @Implementation
    public static void allowFileAccessForReading(String url) {
        Engine.record("allowFileAccessForReading", url);
    }

    @Implementation
    public static void allowDirAccessForReading(String url) {
        Engine.record("allowDirAccessForReading", url);
    }

    @Implementation
    public static void allowRecursiveDirAccessForReading(String url, String extensions) {
        Engine.record("allowRecursiveDirAccessForReading", url, extensions);
    }

    @Implementation
    public static void allowFileAccessForWriting(String url) {
        Engine.record("allowFileAccessForWriting", url);
    }

    @Implementation
    public static void allowDirAccessForWriting(String url) {
        Engine.record("allowDirAccessForWriting", url);
    }

    @Implementation
    public static void revokeFileAccess(String url) {
        Engine.record("revokeFileAccess", url);
    }
}
