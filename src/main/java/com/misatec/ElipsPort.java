/*
 * Connects a native engine to the Android user interface. The engine calls the public Java methods
 * of one singleton to create and lay out widgets, play sound, read sensors and location, show
 * dialogs, and run payment and AES helpers. Java reports user actions back through the declared
 * native callbacks, each tagged with the integer userData the engine gave when it registered. The
 * static appDir, workingDir, apkFile and packageName, and the view passed to setView, must be set
 * before createInstance and before the many methods that read them. Engine steps run through
 * doIterationFunction, which callIterationFunction queues on the root view's thread.
 * createScreenStack switches many methods from the root view's activity to the screen stack
 * manager's current activity.
 */
package com.misatec;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.almevel.HKBS.R;
import com.misatec.nativeproxy.IActivityResultHandler;
import com.misatec.nativeproxy.INativeProxyCallback;
import com.misatec.nativeproxy.NativeProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so it can register itself with the SensorManager for
 * accelerometer and gyroscope events. Implements INativeProxyCallback so NativeProxy can send
 * asynchronous results and native executions back into the engine.
 */
public final class ElipsPort implements SensorEventListener, INativeProxyCallback {

	/**
	 * AES in ECB mode with no padding. With NoPadding, the data handed to doFinal must be a whole
	 * number of 16-byte blocks; otherwise the cipher throws, and cryptoProcess turns that into -1.
	 */
	private static final String CRYPTO_SETTINGS = "AES/ECB/NoPadding";

	/**
	 * loadSoundFile returns SOUND_POOL_SIZE + 1, which is 6, as the sound id on success and 0 on
	 * failure. Every later sound call uses the single MediaPlayer whatever id it is given.
	 */
	private final int SOUND_POOL_SIZE = 5;

	/**
	 * Passed to engineApkFs.setAppDir in the constructor, so it must be set before createInstance.
	 */
	public static String appDir;
	/**
	 * Root directory for getFullPath, HTML file locations, sound files, icons and image
	 * destinations. init also receives it as the documents path.
	 */
	public static String workingDir;
	/**
	 * Prefix for activity classes loaded by name, such as packageName + ".ElipsVideoViewActivity"
	 * and ".ElipsScreenViewActivity".
	 */
	public static String packageName;
	/**
	 * Archive that the constructor opens through ApkFs, so it must be set before createInstance.
	 */
	public static String apkFile;
	/**
	 * Replaced each time the singleton is constructed; it is initialised and given appDir before
	 * any engine call.
	 */
	public static ApkFs engineApkFs;
	
	/**
	 * Created lazily by loadSoundFile through initSoundSystem. Because every sound call shares
	 * this one player, only one sound is loaded at a time.
	 */
	private MediaPlayer mp = null;
	/**
	 * Local path granted read access when a non-http sound is loaded. unloadSoundFile revokes it
	 * and resets the field to null; it stays null for http sources.
	 */
	private String refUrl = null;

	/**
	 * Root layout set by setView. Most methods take their Context or Activity from it, it posts
	 * the iteration worker and proxy callbacks, and it is reused as the main widget and the
	 * screen-stack widget.
	 */
	public static ElipsLayout elipsSurfaceView;
	/**
	 * setFullScreen acts only when the requested state differs from this one, and
	 * screenStackGoToScreen re-applies it to the window.
	 */
	public static boolean isFullScreen = true;
	public static int statusbarHeight = -1;
	public static int tabletMenuHeight = -1;
	/**
	 * setRotation overwrites this with an ActivityInfo orientation constant before it is applied
	 * on the UI thread.
	 */
	public static int rotation = 4; // default: SCREEN_ORIENTATION_SENSOR
	/**
	 * Null until createInstance and again after destroyInstance; getInstance returns it as it
	 * stands.
	 */
	private static ElipsPort _instance;
	/**
	 * Holds the pending screen location between the two calls of getLocalToGlobal; it is null when
	 * no reading is pending.
	 */
	private static int[] position = null;
	/**
	 * Item layout that receives a child when addChildAt targets a ListView. While it is null, such
	 * children are not added anywhere, and removeChild on a ListView only notifies the adapter.
	 */
	public static ElipsListItemLayout listParentView = null;
	public static boolean isListItemForSize = false;
	/**
	 * When true, listSetDataProvider returns at once and leaves the adapter unchanged.
	 */
	public static boolean discardListSetDataProvider = false;
	
	/**
	 * Engine touch action codes; convertAction produces DOWN, MOVE and UP, and handleTouchEvent
	 * creates ENTER and LEAVE from moves that cross the view's edge. No constant uses the value 2.
	 */
	public final static int TOUCH_DOWN = 0;
	public final static int TOUCH_MOVE = 1;
	public final static int TOUCH_UP = 3;
	public final static int TOUCH_ENTER = 4;
	public final static int TOUCH_LEAVE = 5;

	public final static int LIST_MODE_NORMAL = 0;	
	public final static int LIST_MODE_EDITING = 1;	

	public final static int LIST_ITEM_EDITING_STYLE_NONE = 0;	
	public final static int LIST_ITEM_EDITING_STYLE_INSERT = 1;	
	public final static int LIST_ITEM_EDITING_STYLE_DELETE = 2;	

	public final static int LIST_ITEM_ACCESSORY_TYPE_NONE = 0;	
	public final static int LIST_ITEM_ACCESSORY_TYPE_DISCLOSURE_INDICATOR = 1;	
	public final static int LIST_ITEM_ACCESSORY_TYPE_DETAIL_DISCLOSURE = 2;
	public final static int LIST_ITEM_ACCESSORY_TYPE_CHECKMARK = 3;

	/**
	 * Bit flags tested one by one in displayAlert. For example, flags 5 (1 | 4) set OK and then
	 * Yes as the positive button, and flags 10 (2 | 8) show No and Cancel.
	 */
	private static final int NATIVE_ALERT_BUTTON_OK = 1;
	private static final int NATIVE_ALERT_BUTTON_CANCEL = 2;
	private static final int NATIVE_ALERT_BUTTON_YES = 4;
	private static final int NATIVE_ALERT_BUTTON_NO = 8;

	/**
	 * Created on first use by getPaymentsService from the static creator.
	 */
	private IOPPaymentsService paymentsService;
	private ElipsPortPaymentsObserver paymentsObserver;
	/**
	 * Must be set with setOPPaymentsServiceCreator before the first inapp call, because
	 * getPaymentsService calls it without a null check.
	 */
	private static IOPPaymentsServiceCreator paymentsServiceCreator;
	
	/**
	 * Sender id placed in the C2DM registration intent; setGoogleId must run before
	 * registerNotificationC2DM.
	 */
	private String strGoogleId;
	
	/**
	 * Request code used when playVideo starts the video activity for a result.
	 */
	public final static int PLAY_VIDEO_ENDED = 12;
	/**
	 * When it is non-null, playVideoEnded revokes file access for it and clears it before
	 * notifying the engine.
	 */
	private String videoFile;

	/**
	 * Request codes used by storeImageFromGallery and storeImageFromCamera when they start the
	 * picker or camera for a result.
	 */
	public final static int GET_IMAGE_FROM_GALLERY_ENDED = 53;
	public final static int GET_IMAGE_FROM_CAMERA_ENDED = 52;	
	/**
	 * Final destination under workingDir/AppStorage, computed before the picker or camera starts.
	 */
	public String storeImagePath;

	/**
	 * Minimum time in milliseconds between location updates passed to requestLocationUpdates; 0
	 * asks for updates as often as the providers deliver them.
	 */
	private long gpsCaptureInterval = 0;
	/**
	 * Non-null exactly while location capture is on. GPSStartCapture tests it to skip a second
	 * registration, and GPSStopCapture tests it before removing updates.
	 */
	private ElipsLocationListener elipsLocationListener = null;

	/**
	 * Set only around setText calls made by the code, so the text watchers called during those
	 * calls do not report the change to the engine as user input.
	 */
	private boolean isTextChangedByCode = false;
	private boolean isLabelTextChangedByCode = false;

    /**
     * Event time of the last MotionEvent forwarded to the engine. It is static and shared by every
     * touch host, so when nested hosts receive the same event, the engine sees it once.
     */
    private static long eventTime = 0;

	/**
	 * Holds screen views waiting for their ElipsScreenViewActivity, keyed by flex widget index.
	 * screenStackGetScreenView removes the entry, so each view can be fetched only once.
	 */
	private HashMap<Integer, View> newScreenViewMap = new HashMap<Integer, View>();
	
	/**
	 * True from an activityPaused that counts as going to the background until the next
	 * activityResumed, which uses it to decide whether to resume sensors and notify the engine.
	 */
	private boolean _backgrounded = false;
    /**
     * Set just before the code starts or finishes one of its own activities, so the pause that
     * follows is not treated as the application going to the background. activityResumed clears
     * it.
     */
    public boolean _isDisplayingElipsActivity = false;
    /**
     * Sensor intervals in milliseconds; -1 means SENSOR_DELAY_NORMAL. Other values are multiplied
     * by 1000 to get the microsecond rate given to registerListener.
     */
    private int _nAccelerometerInterval = -1;
    private SensorManager _mSensorManager = null;
    private Sensor _mAccelerometer = null;
    private int _nGyroscopeInterval = -1;
    private Sensor _mGyroscope = null;
    /**
     * Wall-clock milliseconds at construction. Location timestamps are sent relative to it, so
     * they fit in an int for roughly 24 days after start.
     */
    private long referenceTime = (new Date()).getTime();

    /**
     * Runnable posted to the root view to run one engine iteration. isAvailable is false while a
     * post is pending, so at most one run is queued at a time.
     */
    class ElipsIterationWorker implements Runnable
    {
    	public boolean isAvailable = true;
    	@Override
		public void run() {
    		// Reset before the native call, so a callIterationFunction made during the iteration
    		// can queue the next run instead of being dropped.
    		isAvailable = true;
    		doIterationFunction();
		}
    }
    
    /**
     * A single worker is reused for every post; it carries the pending flag checked by
     * callIterationFunction.
     */
    private ElipsIterationWorker elipsIterationWorker;
    
	/**
	 * Reads apkFile and appDir, so both statics must already be set. Registering with NativeProxy
	 * here makes this instance the target of all proxy callbacks.
	 */
	private ElipsPort() {
		elipsIterationWorker = new ElipsIterationWorker();
		engineApkFs = new ApkFs("OP_ENGINE",ElipsPort.apkFile);
		engineApkFs.init();
		engineApkFs.setAppDir(appDir);
		// Any earlier instance's registration is replaced by this one.
		NativeProxy.setNativeProxyCallback(this);
	}
	
	/**
	 * Returns null before createInstance and after destroyInstance; callers such as
	 * updateScreenSize use it without a check.
	 */
	public static ElipsPort getInstance() {
		return _instance;
	}
	
	/**
	 * Does nothing while an instance exists. Otherwise it runs native init with workingDir and the
	 * SDK level, then create, then one iteration, in that order, on the calling thread.
	 */
	public static void createInstance() {
		if (_instance == null) {
			_instance = new ElipsPort();
			_instance.init(workingDir, Build.VERSION.SDK_INT);
			_instance.create();
			_instance.doIterationFunction();
		}
	}

	/** Ends the engine, so that the next start creates a new one. */
	public static void destroyInstance() {
		// Requires a live instance; calling it with none throws NullPointerException. The native
		// destroy runs while the field still points at the instance.
		_instance.destroy();
		_instance = null;
	}
	
	/**
	 * True for 32-bit formats and for packed 24-bit RGB_888, and false for 16-bit formats such as
	 * RGB_565. The display is found through the root view's context.
	 */
	public static boolean isScreen32() {
		Display display = ((WindowManager) elipsSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int format = display.getPixelFormat();
		if (format == PixelFormat.RGBA_8888 || format == PixelFormat.RGBX_8888 || format == PixelFormat.RGB_888) 
			return true;
		else
			return false;
	}
	
	/**
	 * Maps engine paths to absolute paths under workingDir. The "app:/" prefix is dropped but its
	 * slash kept, so "app:/img/a.png" becomes workingDir + "/img/a.png".
	 */
	public static String getFullPath(String path) {
		if (path.startsWith("app:/")) {
			path = path.substring(4);
		} else if (path.startsWith("app-storage:/")) {
			path = path.substring(12);
			path = "/AppStorage" + path;
		} else if ((path.length() > 0) && (path.charAt(0) != '/')) {
			path = "/" + path;
		}
		
		return workingDir + path;
	}

	
	// Native Interface
	
	public native void screenStackAdd(int flexWidgetIndex);	
	/**
	 * Native engine entry points. Java calls the non-callback ones directly, and the engine
	 * implements every one of them.
	 */
	public native void screenStackRemove(int flexWidgetIndex);	
	public native void screenStackEnterScreenView(int flexWidgetIndex);
	public native void screenStackExitScreenView(int flexWidgetIndex);

	public static native void screenSizeChanged(int width, int height);

	public native void screenStackGetMenu(int flexWidgetIndex);	

	public native void applicationGetMenu();	
	public native void applicationCallMenuItem(int indexItem);

	public native void screenStackCallMenuItem(int flexWidgetIndex,int indexItem);		

	/**
	 * Runs one engine step on the calling thread; createInstance and updateScreenSize call it
	 * directly, and ElipsIterationWorker calls it from the view's queue.
	 */
	public native void doIterationFunction();
	
	public native void screenStackSetSize(int flexWidgetIndex,int width, int height);

	/**
	 * Private, and called only by createInstance, before create.
	 */
	private native void init(String documentsPath, int apiLevel);
	public native void textEntryClosed(String text);
	public native void destroy();
	private native void create();

	public native boolean doNeedDisplay(int flexWidgetIndex, int x, int y, int width, int height, Bitmap bitmap, int bufferWidth, int bufferHeight, boolean isOpaque);
	
	public native void clearBuffer(int flexWidgetIndex, int x, int y, int width, int height, Bitmap bitmap, int bufferWidth, int bufferHeight, boolean isOpaque);

	/**
	 * Called from the text watchers set up by registerForTextAreaChanged, registerForTextChanged
	 * and registerForTextValidated; a return of 1 from textValidatedCallback marks the editor
	 * action as handled.
	 */
	private native void textAreaChangedCallback(int userData);
	private native void textChangedCallback(int userData);
	private native int textValidatedCallback(int userData);
		
	public native void handleFocus(int userData);

	public native void dispatchKeyEvent(int keyCode, int keyAction, int altKey);

	private native void labelTextChangedCallback(int userData);

	private native void toggleButtonClickedCallback(int userData);
	
	public native void notificationRegistrationSuccessCallback(String registerId);
	public native void notificationRegistrationErrorCallback(String error);
	public native void notificationReceivedCallbackInit(int length);
	public native void notificationReceivedCallbackSetItem(int index, String key, String value);
	public native void notificationReceivedCallback();
	public native void notificationUnregisterCallback();

	public native void onHTMLPageStarted(int userData);
	public native void onHTMLPageFinished(int userData);
	public native void onHTMLError(int userData);
	public native void onHTMLLocationChanged(int userData, String location);
	public native void onHTMLDelayedDestruction(int userData);
	public native void onHTMLDelayedCreation(int userData);

	public native void addressBookEntryFoundCallback
	(int callbackUserData, String contactId, String fullname, String[] values, int[] valueTypes, String[] labels, int[] labelTypes, String[] labelSubTypes, int[] subTypes, int count, int index, int total);

	public native void memoryFull();
		
	public native void storeImageAbortedCallback();
	public native void storeImageDoneCallback();

	/**
	 * Receives the pressed button's flag together with the callback and callbackUserData that were
	 * passed to displayAlert.
	 */
	private native void onDialogClosed(int buttonType, int callback, int callbackUserData);

	/**
	 * Returns whether the engine consumed the touch; manageTouchEvent uses this to decide whether
	 * the view's own handling runs.
	 */
	public static native boolean handleTouchScreen(int touchScreenUserData, int touchAction, int touchCount, int X, int Y);

	public static native void contentPaneScrolled(int userData, int x, int y);

	public static native void zoomImageZoomChangedCb(int userData, double zoom);
	public static native void zoomImageFrameChangedCb(int userData, int x, int y, int w, int h);
	
	public native void listGetProperties(int userData, int section, int row, ElipsListProperties ret);
	public native void listSetItemSize(int listUserData, int itemUserData, int width, int height);
	public native void listAccessoryButtonTap(int userData, int section, int row);
	public native void listItemSelected(int userData, int section, int row);
	public native String listGetItemEditingDescription(int section, int row, int editingStyle);	
	public native void listItemDeleted(int userData, int section, int row);
	public native void listItemInserted(int userData, int section, int row);
	public native void listItemMoved(int userData, int fromSection, int fromRow, int toSection, int toRow);

	private native void applicationActivateCallback();
	private native void applicationDeactivateCallback();

	public native void playAudioEndCallback();
	public native void playVideoEndCallback();

	public native void tabNavigatorSetSelectedIndex(int userData, int index);
	public native void tabNavigatorSetSize(int userData, int x, int y, int w);

    public native void proxyAsyncReturn(String key, String returnValue);
    public native void proxyExec(String func, String arg, String key);

	/**
	 * The timestamp is in milliseconds since referenceTime, narrowed to int by
	 * ElipsLocationListener.
	 */
	private native void locationChangedCallback(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, int timestamp);

    /**
     * Returns the total offset from UTC in seconds, daylight saving included. For UTC+1 in summer,
     * (3600000 + 3600000) / 1000 gives 7200.
     */
    public int getTimezoneOffset(){
		Calendar cal = Calendar.getInstance();
    	// Both Calendar fields are in milliseconds, so the sum is divided by 1000.
    	int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/1000;
    	return offset;
    }

    /**
     * Returns only the daylight saving part in seconds, for example 3600 during summer time and 0
     * otherwise.
     */
    public int getTimezoneDaylightSaving(){
		Calendar cal = Calendar.getInstance();
    	int offset = cal.get(Calendar.DST_OFFSET)/1000;
    	return offset;
    }

	/**
	 * Most methods dereference elipsSurfaceView without a null check, so this must be called
	 * before they are.
	 */
	public static void setView(ElipsLayout view){
		elipsSurfaceView = view;
	}
	
	// interface part
	
	public int getNativeData(Object object) {	
		if (object instanceof ElipsNativeDataHandler) {
			return  ((ElipsNativeDataHandler) object).getElipsNativeData();
		}
		return 0;
	}
	
	/**
	 * Maps engine codes to orientations: 0 and 2 give portrait, 1 and 3 give landscape, and any
	 * other value gives SCREEN_ORIENTATION_USER.
	 */
	public void setRotation(int inRotation) {
		final Activity act;
		
		switch(inRotation){
		case 0:
			rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case 1: 
			rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case 2: 
			rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
			
		case 3: 
			rotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		default:
			rotation = ActivityInfo.SCREEN_ORIENTATION_USER;
		}
		
		// In screen-stack mode the raw engine code goes to the manager, and the mapped rotation
		// field is not applied here.
		if (ElipsScreenStackManager.isScreenStack)
			ElipsScreenStackManager.setRotation(inRotation);
		else
		{
			// If the root view's context is not an Activity, the field is updated but no
			// orientation is requested.
			Context ctx = elipsSurfaceView.getContext();
			if (ctx instanceof Activity) {
				act = (Activity) ctx;
			
				// runOnUiThread runs the request at once when called on the UI thread, and
				// otherwise posts it there.
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.setRequestedOrientation(rotation);
					}
				});
			}
		}
	}

	/**
	 * A nonzero value means fullscreen. Calls that repeat the current state change nothing.
	 */
	public void setFullScreen(int value) {
		if (isFullScreen != (value != 0)) {
			isFullScreen = (value != 0);
			// In screen-stack mode the manager applies the change. Otherwise setFlags with value 0
			// and mask FLAG_FULLSCREEN clears the flag, and the flag as both value and mask sets
			// it.
			if (ElipsScreenStackManager.isScreenStack)
				ElipsScreenStackManager.setFullscreen(isFullScreen);
			else if (value == 0)
				((Activity) elipsSurfaceView.getContext()).getWindow().setFlags(
						0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				((Activity) elipsSurfaceView.getContext()).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	
	/**
	 * Does not create a view. It binds the existing root view to the engine's flex widget index
	 * and native pixel handle and returns it.
	 */
	public Object createMainWidget(int flexWidgetIndex, int pixels) {
		
		ElipsLayout widget = elipsSurfaceView;
		elipsSurfaceView.elipsDrawable.flexWidget = flexWidgetIndex;
		widget.setElipsNativeData(pixels);
		return widget;
	}
	

	/**
	 * The new layout starts invisible and focusable, and becomes visible only through
	 * setVisibility. Its drawable is tied to the given flex widget index.
	 */
	public Object createWidget(int flexWidgetIndex, int pixels) {
		
		ElipsLayout widget = new ElipsLayout(elipsSurfaceView.getContext());
		// The drawable is created with the widget it draws into, so the two stay paired for the
		// widget's life.
		widget.setElipsDrawable(new ElipsDrawable(widget,flexWidgetIndex, true));
		widget.setFocusable(true);
		widget.setVisibility(View.INVISIBLE);
		widget.setElipsNativeData(pixels);
		return widget;		
	}

	
	/**
	 * Views that do not implement ElipsNativeTouchHandler are ignored without error.
	 */
	public void registerTouchScreen(View view, int touchScreenUserData) {
		if (view instanceof ElipsNativeTouchHandler) {
			ElipsNativeTouchHandler layout = (ElipsNativeTouchHandler) view;
			layout.registerTouchScreen(touchScreenUserData);
		}
	}
	

	public void handleFlexTouchScreenEvent(View view, int action) {
		if (view instanceof ElipsLayout) {
			((ElipsLayout) view).handleFlexTouchScreenEvent(action);
		}
	}	
	
	public void registerFocus(View view, int focusUserData) {
		if (view instanceof ElipsFocusable) {
			((ElipsFocusable) view).registerFocus(focusUserData);
		}
	}
	
	/**
	 * sendEvent 0 suppresses the focus callback for this one request only; the event is switched
	 * back on afterwards, so later focus changes report normally.
	 */
	public void setFocus(View view, int sendEvent) {
		if (view instanceof ElipsFocusable) {
			ElipsFocusable focusable = (ElipsFocusable) view;
			// Must come before requestFocus, because the focus event fires inside that call.
			focusable.enableFocusEvent(sendEvent != 0);
			view.requestFocus();
			focusable.enableFocusEvent(true);
		}
	}
	
	/**
	 * Synchronized so that concurrent callers queue at most one worker. Calls made while a run is
	 * pending are dropped, since that pending run will iterate anyway.
	 */
	public void callIterationFunction() {
		synchronized(this) {
			if (elipsIterationWorker.isAvailable) {
				elipsIterationWorker.isAvailable = false;
				elipsSurfaceView.post(elipsIterationWorker);
			}
		}
	}
	
	/**
	 * The rectangle is not used: the whole view is invalidated.
	 */
	public void widgetNeedDisplay(View view, int flexWidgetIndex, int x, int y, int width, int height) {
		
		// Only an exact 0 x 0 area is skipped. The -1 values passed by setVisibility go through to
		// the invalidate.
		if ((width == 0) && (height == 0))
			return;
			
		// In screen-stack mode the root view is not repainted while another activity is current,
		// since it is not on screen.
		if (ElipsScreenStackManager.isScreenStack && view == elipsSurfaceView && ElipsScreenStackManager.currentActivity != elipsSurfaceView.getContext())
			return;
		
		view.invalidate();
	}
	
	
	/**
	 * The root view is never resized here. Other views are positioned only when their parent is an
	 * ElipsAbsoluteLayout.
	 */
	public void setSize(View view, int flexWidgetIndex, int x, int y, int width, int height) {
		if (view != elipsSurfaceView) {
			// Labels receive the desired width before layout, whatever their parent is.
			if (view instanceof ElipsLabel)
				((ElipsLabel) view).setDesiredWidth(width);
			if (view.getParent() instanceof ElipsAbsoluteLayout) {
				ElipsAbsoluteLayout.LayoutParams lp = (view.getLayoutParams() instanceof ElipsAbsoluteLayout.LayoutParams) ? (ElipsAbsoluteLayout.LayoutParams)view
						.getLayoutParams()
						: null;
				if (lp != null) {
					// A position change relayouts the parent, which places children. A size change
					// relayouts the view itself, and unchanged values trigger no layout.
					if (lp.y != y || lp.x != x) {
						lp.y = y;
						lp.x = x;
						view.getParent().requestLayout();
					}
					if (lp.width != width || lp.height != height) {
						lp.width = width;
						lp.height = height;
						view.requestLayout();
					}
				} else {
					// A view without absolute layout params gets new ones; setLayoutParams
					// requests the layout itself.
					ElipsAbsoluteLayout.LayoutParams params = new ElipsAbsoluteLayout.LayoutParams(
							width, height);
					params.y = y;
					params.x = x;
					view.setLayoutParams(params);
				}
			}
		} 
	}
	
	/**
	 * Tells the engine the new size first. In screen-stack mode with at least one registered
	 * activity, it also resizes the stack and runs two iterations at once.
	 */
	public void updateScreenSize(int flexWidgetIndex, int width, int height) {
        screenSizeChanged(width, height);
		if (ElipsScreenStackManager.isScreenStack && !ElipsScreenStackManager.activityList.isEmpty()) {
			getInstance().screenStackSetSize(flexWidgetIndex, width, height);
			getInstance().doIterationFunction();
			getInstance().doIterationFunction();
		}
	}
	
	/**
	 * Zero hides the view with INVISIBLE, which keeps its layout space. Any other value shows it
	 * and requests a full repaint.
	 */
	public void setVisibility(final View view, int flexWidgetIndex, int visibility) {
		if (visibility == 0)
			view.setVisibility(View.INVISIBLE);
		else {
			view.setVisibility(View.VISIBLE);
			widgetNeedDisplay(view, flexWidgetIndex, -1, -1, -1, -1);
		}
	}
		
	/**
	 * Adds a child to a ListView through the current list item layout, after notifying the
	 * adapter. TabHost parents and non-ViewGroup parents are ignored.
	 */
	public void addChildAt(View view, View child, int index) {
		if (view instanceof ListView) {
			if (listParentView != null) {
    			ListView listView = (ListView) view;
    			ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
				adapter.notifyListItemAdded(listParentView);
				listParentView.addView(child);
			}
		} else  if (!(view instanceof TabHost) && view != null && (view instanceof ViewGroup)) {
			ViewGroup parent = (ViewGroup) view;
			// A child already in this parent is left where it is, so index changes go through
			// setChildIndex. A child in another group is detached first, because a view can have
			// only one parent.
			if (child.getParent() != view) {
				if (child.getParent() != null) {
					ViewGroup group = (ViewGroup) child.getParent();
					group.removeView(child);
				}
				// An index past the child count, or -1, appends. For example, with 3 children,
				// index 5 becomes -1 and the child is added at the end, and index 3 also ends up
				// at the end.
				if (index > parent.getChildCount())
					index = -1;
				if (index == -1)
					parent.addView(child);
				else
					parent.addView(child, index);
			}
		}
	}
	
	/**
	 * Only a detached view is added, so a view already placed elsewhere is left in place. Nothing
	 * happens while no root view exists.
	 */
	public void addChildAtTopLevel(View view){
		if (view.getParent() == null) {
			if (elipsSurfaceView != null) {
				elipsSurfaceView.addView(view);			
			}			
		}
	}
	
	/**
	 * For a ListView, this only tells the adapter to remove the item layout holding the child; the
	 * child itself is not detached here.
	 */
	public void removeChild(View parent, View child) {
		if (parent instanceof ListView) {
			if (listParentView != null) {
				ViewGroup parentChild = (ViewGroup) child.getParent();
				if (parentChild != null && parentChild instanceof ElipsListItemLayout) {
					ElipsListItemLayout listParent = (ElipsListItemLayout) parentChild;
					listParent.adapter.notifyListItemRemoved(listParent);
				}
			}
		} else if (child.getParent() != null && parent != null && (parent instanceof ViewGroup)) {
			// For a ViewGroup parent, the child is removed only if it has some parent.
			ViewGroup group = (ViewGroup) parent;
			group.removeView(child);			
		}
	}
	
	/**
	 * The index goes straight to removeViewAt, so it must be within the current child count.
	 * Non-ViewGroup or null parents are ignored.
	 */
	public void removeChildAt(View parent, int index) {
		if (parent != null && (parent instanceof ViewGroup)) {
			ViewGroup group = (ViewGroup) parent;
			group.removeViewAt(index);			
		}
	}

	public void removeChildFromTopLevel(View view){
		if (elipsSurfaceView != null) {
			elipsSurfaceView.removeView(view);
		}
	}
	
	/**
	 * Moves a child to a new index within its current parent. A child with a different parent only
	 * produces a console message.
	 */
	public void setChildIndex(ViewGroup parent, View child, int index) {
		if (child.getParent() != parent)
			System.err.println("setChildIndex: mismatch with the parent");
		else {
			int currentIndex = parent.indexOfChild(child);
			if (currentIndex == index) {
				return;
			} else {
				// Too large an index appends. With 4 children, asking for index 4 removes the
				// child and re-adds it at position 3, the last one.
				if (index >= parent.getChildCount()) {
					System.err.println("setChildIndex: index is out of parent child count bound");
					parent.removeView(child);
					parent.addView(child, parent.getChildCount());
				} else {
					parent.removeView(child);
					parent.addView(child, index);
				}
			}
		}
	}

	/**
	 * Both -1 and -2 remove the background. Any other color is made opaque, for example 0x336699
	 * becomes 0xFF336699.
	 */
	public void setBackgroundColor(View view, int color) {
		// Lists always get a transparent cache color hint, so scrolling does not paint a solid
		// color behind the rows.
		if ((color != -1) && (color != -2)) {
			view.setBackgroundColor(0xFF000000 | color);
			if (view instanceof ListView)
				((ListView) view).setCacheColorHint(0x00000000);
		} else {
				view.setBackgroundDrawable(null);
				if (view instanceof ListView)
					((ListView) view).setCacheColorHint(0x00000000);
		}
	}
	
	/**
	 * Only the string "NaN" does anything, clearing the background as -1 does; any other string is
	 * ignored.
	 */
	public void setBackgroundColor(View view, String color) {
		if (color.equals("NaN")) {
				view.setBackgroundDrawable(null);
				if (view instanceof ListView)
					((ListView) view).setCacheColorHint(0x00000000);
		}
	}
	
	/**
	 * Finishes the root view's activity, even in screen-stack mode.
	 */
	public void doExit() {
		((Activity) elipsSurfaceView.getContext()).finish();
	}
	
	/**
	 * In landscape the display's height is returned, so the result is the width in portrait. For
	 * example, an 800 x 480 landscape display returns 480.
	 */
	public int getScreenWidth() {
		Display d = ((WindowManager) elipsSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  int orientation = Resources.getSystem().getConfiguration().orientation; 
		return (orientation==Configuration.ORIENTATION_LANDSCAPE) ? d.getHeight() : d.getWidth();
	}
	
	/**
	 * The counterpart of getScreenWidth: in landscape the display width is returned, for example
	 * 800 for an 800 x 480 landscape display.
	 */
	public int getScreenHeight() {
		Display d = ((WindowManager) elipsSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		  int orientation = Resources.getSystem().getConfiguration().orientation; 
		return (orientation==Configuration.ORIENTATION_LANDSCAPE) ? d.getWidth() : d.getHeight();
	}
	
	/**
	 * Density scale from the display metrics, such as 1.5 on a 240 dpi screen.
	 */
	public float getScreenDensity() {
		Display d = ((WindowManager) elipsSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);		
		return dm.density;
	}
	
	/**
	 * Two-call protocol. The first call reads the view's screen location, stores it and returns x;
	 * the second returns y of that same reading and clears it. A third call starts a new reading.
	 */
	public int getLocalToGlobal(View view){
		if (position == null){
			position = new int[2];
			view.getLocationOnScreen(position);
			return position[0];
		}
		else{
			// The second call ignores its view argument and returns the stored y.
			int result = position[1];
			position = null;
			return result;
		}
		
	}
	
	/**
	 * The flag is set before finishing, so the pause this causes is not reported as the
	 * application going to the background.
	 */
	public void doBackAction() {
		_isDisplayingElipsActivity = true;
		if (ElipsScreenStackManager.isScreenStack)
			ElipsScreenStackManager.currentActivity.finish();
		else
			((Activity) elipsSurfaceView.getContext()).finish();
	}

	public void doReclaimMemory() {
		System.gc();
	}
	
	/**
	 * Bytes the system reports as available, narrowed to int.
	 */
	public int getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) ((Activity) elipsSurfaceView.getContext()).getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo ();
		activityManager.getMemoryInfo(mInfo);
		return (int) mInfo.availMem;
	}
	
	/**
	 * Bytes allocated on the native heap, narrowed to int.
	 */
	public int getUsedMemory() {
		return (int) Debug.getNativeHeapAllocatedSize();
	}
	
	
	/**
	 * Revokes file access for videoFile before notifying the engine, so the engine sees the end
	 * only after the grant is gone.
	 */
	public void playVideoEnded() {
		if (videoFile != null) {
			revokeFileAccess(videoFile);
			videoFile = null;
		}
		playVideoEndCallback();
	}
	
	/**
	 * The activity class is loaded by name from packageName. Any failure, including a missing
	 * class or a context that is not an Activity, is swallowed and playback does not start.
	 */
	public void playVideo(String videoPath) {
		try {
			_isDisplayingElipsActivity = true;
			Context context = ElipsUtils.getContext();
			// The video activity receives the path under the extra "videoURL" and is started for a
			// result with PLAY_VIDEO_ENDED.
			Intent videoIntent = new Intent(context, Class.forName(packageName + ".ElipsVideoViewActivity"));
			videoIntent.putExtra("videoURL", videoPath);
			((Activity) context).startActivityForResult(videoIntent, PLAY_VIDEO_ENDED); 
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows a full-screen popup holding a text field over parent. textEntryClosed is called once
	 * per dismissal through the buttons: OK sends the edited text and Cancel sends the original
	 * label.
	 */
	private void displayTextInputPopup(View parent, String label, int pwdMode) {
		final Activity act = (Activity)parent.getContext();
		final String text = label;
	    final LayoutInflater inflater = (LayoutInflater) act.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	    final ViewGroup textentryView = (ViewGroup)inflater.inflate(R.layout.textentry, null);
	
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = 0;
	
		textentryView.setLayoutParams(layoutParams);
	    // The last argument makes the popup focusable, which lets the EditText take keyboard
	    // input.
	    final PopupWindow popup = new PopupWindow (textentryView, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT, true);
		popup.setInputMethodMode (PopupWindow.INPUT_METHOD_NEEDED);
	    popup.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	
		textentryView.setBackgroundColor(Color.WHITE);
	
	  final EditText editText = (EditText)textentryView.findViewById (R.id.textEntry);
	
	  // The field starts with the label as its text, which is also what Cancel returns.
	  editText.setText (label);

	  // Any nonzero pwdMode masks the input.
	  if (pwdMode != 0) {
		  editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	  }

	  editText.requestFocus();
	  InputMethodManager mgr = (InputMethodManager) act.getSystemService (Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput (editText, InputMethodManager.SHOW_IMPLICIT);

	  final Button okButton = (Button)textentryView.findViewById (R.id.okTextEntry);
	  // Hides the keyboard before dismissing, because the window token used by
	  // hideSoftInputFromWindow belongs to the popup.
	  okButton.setOnClickListener (new View.OnClickListener() {
			public void onClick (View v) {
				String mText = editText.getText().toString();
				getInstance().textEntryClosed(mText);
				InputMethodManager mgr = (InputMethodManager) act.getSystemService (Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow (editText.getWindowToken(), 0);
				popup.dismiss();
			}
		});
		
	  final Button cancelButton = (Button)textentryView.findViewById (R.id.cancelTextEntry);
	  // Cancel reports the original text, so the engine receives a string either way.
	  cancelButton.setOnClickListener (new View.OnClickListener() {
				public void onClick (View v) {
					getInstance().textEntryClosed(text);
					InputMethodManager mgr = (InputMethodManager) act.getSystemService (Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow (editText.getWindowToken(), 0);
					popup.dismiss();
				}
	  });

	  // Anchored at the top left with no offset; parent supplies the window token.
	  popup.showAtLocation (parent, Gravity.TOP | Gravity.LEFT, 0, 0);
	}
	
	/**
	 * A null label becomes an empty string. The popup is anchored on elipsContentView of the
	 * current screen-stack activity, or of the root activity.
	 */
	public void displayModalText(String label, int pwdMode) {
		String text = "";
		Activity activity;
		if (ElipsScreenStackManager.isScreenStack)
			activity = ElipsScreenStackManager.currentActivity;
		else
			activity = (Activity) elipsSurfaceView.getContext();
		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.elipsContentView);
		if (label != null) text = label;
		displayTextInputPopup(layout, text, pwdMode);
	}
	
	/**
	 * Single-line field with no padding, hidden until setVisibility. Its default keyboard is plain
	 * text without suggestions, from modes (0, 0, 0).
	 */
	public Object createEditText(int pixels) {
		
		Context ctx = elipsSurfaceView.getContext();
		ElipsEditText widget = new ElipsEditText(ctx);
		widget.setElipsNativeData(pixels);
		widget.setVisibility(View.INVISIBLE);
		widget.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		widget.setPadding(0, 0, 0, 0);
		widget.setSingleLine(true);
		// Must follow setSingleLine, because editTextSetKeyboardParameters adds the multi-line
		// flag for fields that are not single-line.
		editTextSetKeyboardParameters(widget, 0, 0, 0);
		return widget;
	}

	/**
	 * Unlike createEditText, the field stays multi-line and keeps its default key listener.
	 */
	public Object createTextArea(int pixels) {
		
		Context ctx = elipsSurfaceView.getContext();
		ElipsEditText widget = new ElipsEditText(ctx);
		widget.setElipsNativeData(pixels);
		widget.setVisibility(View.INVISIBLE);
		widget.setPadding(0, 0, 0, 0);
		return widget;
	}
	
	/**
	 * Events with ACTION_DOWN are consumed without a callback, so the engine hears about each key
	 * validation once, on the up event, or on an IME action with no event.
	 */
	public void registerForTextValidated(EditText textView, final int userData) {
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A null event, an IME action, or a non-down event calls textValidatedCallback,
				// and a return of 1 marks the action as handled.
				return ((event == null) || (event.getAction() != KeyEvent.ACTION_DOWN)) ? (textValidatedCallback(userData) == 1) : true;
			}
		});
	}
	
	/**
	 * Reports every change to the native callback except changes made by editTextSetText, which
	 * raises isTextChangedByCode around its setText.
	 */
	public void registerForTextChanged(EditText textView, final int userData) {
		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// The flag is read while setText runs, since TextWatchers fire inside setText.
				if (!isTextChangedByCode)
					textChangedCallback(userData);
			}
		}
		);		
	}
	
	/**
	 * Same filter as registerForTextChanged, routed to the text-area callback.
	 */
	public void registerForTextAreaChanged(EditText textView, final int userData) {
		textView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {					
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {						
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (!isTextChangedByCode)
					textAreaChangedCallback(userData);
			}
		}
		);	
		
	}

	/**
	 * Only hides the keyboard; for a non-Activity context nothing happens.
	 */
	public void textAreaValidate(EditText editText) {		
		Context ctx = editText.getContext();
		if (ctx instanceof Activity) {
			InputMethodManager mgr = (InputMethodManager) ((Activity) ctx).getSystemService (Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow (editText.getWindowToken(), 0);
		}
	}
	
	/**
	 * The watchers run inside setText, so raising the flag around the call keeps these changes
	 * from reaching the engine.
	 */
	public void editTextSetText(EditText editText, String text) {	
		isTextChangedByCode = true;
		editText.setText(text);
		isTextChangedByCode = false;
	}


	/**
	 * Returns the field's content as a String.
	 */
	public String editTextGetText(EditText editText) {
		String text = editText.getText().toString();
		if (text == null) 
			return ""; 
		else 
			return text;
	}
	
	/**
	 * Zero shows plain single-line text; any other value masks it.
	 */
	public void editTextSetPassword(EditText editText, int isPasswordAsInt) {	
		if (isPasswordAsInt == 0) 
			editText.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		else 
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
	/**
	 * Keyboard mode 3 selects a dialer key listener. autoCapitalize 1, 2 and 3 select words,
	 * sentences and characters, and any other value selects none.
	 */
	@SuppressWarnings("deprecation")
	public void editTextSetKeyboardParameters(EditText editText, int keyboardMode, int autoComplete, int autoCapitalize) {		
		if (keyboardMode == 3) {
				editText.setKeyListener(DialerKeyListener.getInstance());
		} else {
			boolean autoText = autoComplete != 0;
			// API level 4 and lower use TextKeyListener, whose constructor takes the auto-text and
			// capitalization settings directly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
				TextKeyListener.Capitalize cap;
				switch (autoCapitalize) {
				case 1: 
					cap = TextKeyListener.Capitalize.WORDS;
					break;
				case 2:
					cap = TextKeyListener.Capitalize.SENTENCES;
					break;
				case 3:
					cap = TextKeyListener.Capitalize.CHARACTERS;
					break;
				default:
					cap = TextKeyListener.Capitalize.NONE;
				}
				editText.setKeyListener(TextKeyListener.getInstance(autoText, cap));
			} else {
				// On newer levels the settings become input type bits. For example, autoComplete
				// 0, autoCapitalize 2 on a multi-line field gives CLASS_TEXT | NO_SUGGESTIONS |
				// VARIATION_FILTER | MULTI_LINE | CAP_SENTENCES.
				int defaultInputType = InputType.TYPE_CLASS_TEXT;
				if (!autoText) {
					defaultInputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
					defaultInputType |= InputType.TYPE_TEXT_VARIATION_FILTER;
				}
				// The multi-line flag is added only for ElipsEditText fields that are not
				// single-line, because setInputType would otherwise make a text area single-line.
				if ((editText instanceof ElipsEditText) && !((ElipsEditText)editText).isSingleLine()) {
					defaultInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				}
				switch (autoCapitalize) {
				case 1:
					defaultInputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
					break;
				case 2:
					defaultInputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
					break;
				case 3:
					defaultInputType |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
					break;
				}
				editText.setInputType(defaultInputType);
			}
		}
	}
		
	/**
	 * The color is made opaque, so 0x00FF00 becomes 0xFF00FF00.
	 */
	public void editTextSetColor(EditText editText, int color) {
		editText.setTextColor(ColorStateList.valueOf(0xFF000000|color));
	}
		
	/**
	 * Replaces only the horizontal gravity and keeps the vertical bits under mask 0xF0. An unknown
	 * string gives left.
	 */
	public void editTextSetAlignmentHorizontal(EditText editText, String alignment) {
		
		// Example: gravity TOP | RIGHT, which is 0x30 | 0x05, with "center" becomes 0x30 | 0x01.
		int align = Gravity.LEFT | editText.getGravity() & 0xF0;
		if (alignment.equals("left"))
			align = Gravity.LEFT | editText.getGravity() & 0xF0;
		if (alignment.equals("right"))
		    align = Gravity.RIGHT | editText.getGravity() & 0xF0;
		if (alignment.equals("center"))
		    align = Gravity.CENTER_HORIZONTAL | editText.getGravity() & 0xF0;
		editText.setGravity(align);
	}
		
	/**
	 * Replaces only the vertical gravity and keeps the horizontal bits under mask 0x0F. An unknown
	 * string gives top.
	 */
	public void editTextSetAlignmentVertical(EditText editText, String alignment) 
	{
		// Example: gravity TOP | RIGHT, which is 0x30 | 0x05, with "bottom" becomes 0x50 | 0x05.
		int align = Gravity.TOP | editText.getGravity() & 0x0F;
		if (alignment.equals("top"))
			align = Gravity.TOP | editText.getGravity() & 0x0F;
		if (alignment.equals("bottom"))
		    align = Gravity.BOTTOM | editText.getGravity() & 0x0F;
		if (alignment.equals("center"))
		    align = Gravity.CENTER_VERTICAL | editText.getGravity() & 0x0F;
		editText.setGravity(align);
	}

	/**
	 * Switches italic on or off and keeps bold, so BOLD with "italic" becomes BOLD_ITALIC and
	 * BOLD_ITALIC with "normal" becomes BOLD.
	 */
	public void editTextSetFontStyle(EditText widgetObject, String fontStyle) {
		Typeface typeface = widgetObject.getTypeface();
		// Without a current typeface, it starts from the default one with italic or normal.
		if (typeface == null) {
			int style = fontStyle.equals("italic") ? Typeface.ITALIC : Typeface.NORMAL;
			typeface = Typeface.create(Typeface.DEFAULT, style);
		} else {
			// The new style is derived from the current typeface, so the family chosen earlier is
			// kept.
			int style = typeface.getStyle();
			if (fontStyle.equals("italic")) {
				if (style == Typeface.NORMAL)
					style = Typeface.ITALIC;
				else if (style == Typeface.BOLD)
					style = Typeface.BOLD_ITALIC;
			} else {
				if (style == Typeface.ITALIC)
					style = Typeface.NORMAL;
				else if (style == Typeface.BOLD_ITALIC)
					style = Typeface.BOLD;
			}
			typeface = Typeface.create(typeface, style);
		}
		widgetObject.setTypeface(typeface);
	}
	
	/**
	 * Switches bold on or off and keeps italic, so ITALIC with "bold" becomes BOLD_ITALIC and
	 * BOLD_ITALIC with "normal" becomes ITALIC.
	 */
	public void editTextSetFontWeight(EditText widgetObject, String fontWeight) {
		Typeface typeface = widgetObject.getTypeface();
		if (typeface == null) {
			int style = fontWeight.equals("bold") ? Typeface.BOLD : Typeface.NORMAL;
			typeface = Typeface.create(Typeface.DEFAULT, style);
		} else {
			int style = typeface.getStyle();
			if (fontWeight.equals("bold")) {
				if (style == Typeface.NORMAL)
					style = Typeface.BOLD;
				else if (style == Typeface.ITALIC)
					style = Typeface.BOLD_ITALIC;
			} else {
				if (style == Typeface.BOLD)
					style = Typeface.NORMAL;
				else if (style == Typeface.BOLD_ITALIC)
					style = Typeface.ITALIC;
			}
			typeface = Typeface.create(typeface, style);
		}
		widgetObject.setTypeface(typeface);
	}
	
	
	/**
	 * Changes the family and keeps the current bold and italic style; without a current typeface
	 * the style is normal.
	 */
	public void editTextSetFontFamily(EditText widgetObject, String fontFamily) {
		Typeface typeface = widgetObject.getTypeface();		
		// Typeface.create with a family name falls back to the default family when the name is not
		// found.
		typeface = (typeface == null) ? Typeface.create(fontFamily, Typeface.NORMAL) : Typeface.create(fontFamily, typeface.getStyle());
		widgetObject.setTypeface(typeface);
	}
	
	/**
	 * fontHeight is taken as raw pixels, not scaled points.
	 */
	public void editTextSetTextSize(EditText editText, int fontHeight) {		
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontHeight);
	}
	
	/**
	 * An empty url removes the background; any other value is resolved through getFullPath and
	 * loaded as a bitmap.
	 */
	public void editTextSetBackgroundImage(EditText widgetObject, String url) {
		if (url.length() == 0)
			widgetObject.setBackgroundDrawable(null);
		else {
			Drawable image = new BitmapDrawable(getFullPath(url));
			widgetObject.setBackgroundDrawable(image);						
		}
	}

	
	/**
	 * Zero clears focus and hides the keyboard. Any other value requests focus and shows it.
	 * Keyboard handling is skipped when the context is not an Activity.
	 */
	public void editTextSetFocus(EditText editText, int value) {
		Activity act = null;
		Context ctx = editText.getContext();
		if (ctx instanceof Activity)
			act = (Activity) ctx;
		if (value == 0) {
			editText.clearFocus();
			if (act != null) {
				InputMethodManager mgr = (InputMethodManager) act.getSystemService (Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow (editText.getWindowToken(), 0);
			}
		}
		else {
			editText.requestFocus();
			if (act != null) {
				InputMethodManager mgr = (InputMethodManager) act.getSystemService (Context.INPUT_METHOD_SERVICE);
				// When showSoftInput does not take effect, toggleSoftInput forces the keyboard
				// open instead.
				if (!mgr.showSoftInput (editText, InputMethodManager.SHOW_FORCED))
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}

		
	/**
	 * Opens the url with ACTION_VIEW. Any failure, such as no installed handler, is swallowed.
	 */
	public void openURL(String url) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		i.setData(u);
		try {
			elipsSurfaceView.getContext().startActivity(i);
		} catch (Exception e) {}
	}

	/**
	 * The container is returned with the native pixel handle attached; its visibility is left at
	 * the default.
	 */
	public Object createHTML(int pixels) {
		Context ctx = elipsSurfaceView.getContext();
		HtmlContainer widget = new HtmlContainer(ctx);
		widget.setElipsNativeData(pixels);
		return widget;
	}
		
	public void HTMLSetLocation(HtmlContainer htmlContainer, String location) {
		if (location == null || location.equals("")) {
			// nothing ...
		} else if (location.startsWith("file:///")) {
			location = "file://" + workingDir + location.substring(7);
		} else if (location.startsWith("file://")) {
			location = "file://" + workingDir + "/" + location.substring(7);
		} else if (location.startsWith("app:/") || location.startsWith("app-storage:/") || location.startsWith("/")) {
			location = "file://"+getFullPath(location);
		}
		htmlContainer.setLocation(location);
	}	
	
	public void HTMLSetHtmlText(HtmlContainer htmlContainer, String htmlText) {
		htmlContainer.setHtmlText(htmlText);
	}	

	public void HTMLRefresh(HtmlContainer htmlContainer) {
		htmlContainer.HTMLRefresh();
	}

	public void HTMLStop(HtmlContainer htmlContainer) {
		htmlContainer.HTMLStop();
	}
	
	public void HTMLBack(HtmlContainer htmlContainer) {
		htmlContainer.HTMLBack();
	}

	public void HTMLForward(HtmlContainer htmlContainer) {
		htmlContainer.HTMLForward();
	}
	
	public void HTMLClearCookies(HtmlContainer htmlContainer, String domain) {
		htmlContainer.HTMLClearCookies(domain);
	}
		
	/**
	 * Forwards each fix to the engine; changes in provider state or status are ignored.
	 */
	class ElipsLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// The timestamp is the fix time minus referenceTime, narrowed to int milliseconds.
			locationChangedCallback(location.getLatitude(), location.getLongitude(),
					location.getAltitude(), location.getSpeed(), location
							.getBearing(), location.getAccuracy(), (int)(location.getTime() - referenceTime));
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {					
		}		
	}
		
	/**
	 * Does nothing while capture is on. It registers the same listener with GPS and network, each
	 * only if enabled, and delivers callbacks on the main looper.
	 */
	public void GPSStartCapture() {
		if (elipsLocationListener == null) {	
			LocationManager locationMgr = (LocationManager) elipsSurfaceView.getContext().getSystemService(Context.LOCATION_SERVICE);
			elipsLocationListener = new ElipsLocationListener();
			// If neither provider is enabled, the listener is still stored, so capture counts as
			// on and later start calls do nothing until GPSStopCapture.
			if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
		    	locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsCaptureInterval, 0, elipsLocationListener, Looper.getMainLooper()); 			
			if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
				locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsCaptureInterval, 0, elipsLocationListener, Looper.getMainLooper());				
		}		
	}			

	/**
	 * removeUpdates removes the listener from every provider it was registered with, and the null
	 * field marks capture as off.
	 */
	public void GPSStopCapture() {
		if (elipsLocationListener != null) {
			LocationManager locationMgr = (LocationManager) elipsSurfaceView.getContext().getSystemService(Context.LOCATION_SERVICE);
			locationMgr.removeUpdates(elipsLocationListener);
			elipsLocationListener = null;
		}
	}

	/**
	 * The interval is stored for the next start. If capture is on, the listener is re-registered
	 * at once with the new interval.
	 */
	public void GPSSetCaptureInterval(int interval) {
		gpsCaptureInterval = interval;
		if (elipsLocationListener != null) {
			LocationManager locationMgr = (LocationManager) elipsSurfaceView.getContext().getSystemService(Context.LOCATION_SERVICE);
			locationMgr.removeUpdates(elipsLocationListener);
			if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
		    	locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsCaptureInterval, 0, elipsLocationListener, Looper.getMainLooper()); 			
			if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
				locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsCaptureInterval, 0, elipsLocationListener, Looper.getMainLooper());				
		}		
	}

	/**
	 * Returns 1 when either the GPS or the network provider is enabled, and 0 otherwise.
	 */
	public int GPSIsEnabled() {
		int ret = 0;
		LocationManager locationMgr = (LocationManager) elipsSurfaceView.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
			locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			ret = 1;
		}
		return ret;
	}

	/**
	 * Returns 1 without checking the device.
	 */
	public int GPSIsSupported() {
		return 1;
	}
	
	/**
	 * Picks an image through ACTION_GET_CONTENT. A relative path such as "pics/a.jpg" becomes
	 * workingDir + "/AppStorage/pics/a.jpg".
	 */
	public void storeImageFromGallery(String _filePath) {
		Intent pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pictureActionIntent.setType("image/*");
		// An empty path throws StringIndexOutOfBoundsException at charAt(0).
		String _path = (_filePath.charAt(0) != '/') ? ("/" + _filePath) : _filePath;
		storeImagePath = workingDir + "/AppStorage" + _path;
		_isDisplayingElipsActivity = true;
		if (ElipsScreenStackManager.isScreenStack)
			ElipsScreenStackManager.currentActivity.startActivityForResult(pictureActionIntent, GET_IMAGE_FROM_GALLERY_ENDED);
		else
			((Activity) elipsSurfaceView.getContext()).startActivityForResult(pictureActionIntent, GET_IMAGE_FROM_GALLERY_ENDED);
	}

	/**
	 * Starts the camera with the same path rule as storeImageFromGallery; an empty path throws at
	 * charAt(0).
	 */
	public void storeImageFromCamera(String filePath) {	
		Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String _path = (filePath.charAt(0) != '/') ? ("/" + filePath) : filePath;
		storeImagePath = workingDir + "/AppStorage" + _path;
		// The camera writes to the fixed file "elipstmp" in external storage; storeImagePath is
		// the later destination.
		pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File (Environment.getExternalStorageDirectory(), "elipstmp")));
		pictureActionIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); 
		_isDisplayingElipsActivity = true;
		if (ElipsScreenStackManager.isScreenStack)
			ElipsScreenStackManager.currentActivity.startActivityForResult(pictureActionIntent, GET_IMAGE_FROM_CAMERA_ENDED);
		else
			((Activity) elipsSurfaceView.getContext()).startActivityForResult(pictureActionIntent, GET_IMAGE_FROM_CAMERA_ENDED);
	}
	
	/**
	 * Saves the rectangle (x, y, w, h) of the current window as an uncompressed 24-bit BMP at
	 * dataDir/elips_fs/path. The rectangle must lie inside the captured bitmap, or getPixels
	 * throws.
	 */
	public void getScreenCapture(String path, int x, int y, int w, int h){		
		Activity activity;
		if (ElipsScreenStackManager.isScreenStack)
			activity = ElipsScreenStackManager.currentActivity;
		else
			activity = (Activity) elipsSurfaceView.getContext();
		
	    // The decor view's drawing cache is copied before the cache is disabled, because disabling
	    // it may free the cached bitmap.
	    View vMain = activity.getWindow().peekDecorView();
	    vMain.setDrawingCacheEnabled(true);
	    vMain.buildDrawingCache();
	 
	    // create bitmap screen capture
	    Bitmap bmpDrawingCache = vMain.getDrawingCache();
	    // The copy is immutable and owned here, so it survives setDrawingCacheEnabled(false).
	    Bitmap bmpScreenshot = bmpDrawingCache.copy(bmpDrawingCache.getConfig(), false);
	    vMain.setDrawingCacheEnabled(false);
	    
		FileOutputStream fos = null;
		try {
			final int BITMAP_FILE_HEADER_SIZE = 14;
			final int BITMAP_INFO_HEADER_SIZE = 40;
			final int BITMAP_IMG_DATA_OFFSET = BITMAP_FILE_HEADER_SIZE + BITMAP_INFO_HEADER_SIZE;
			int rowPadding = (4 - (3 * w) % 4) % 4; // each row is padded to a multiple of 4 bytes
			int imgDataSize = (w * 3 + rowPadding) * h; // 3 bytes per pixel 
			int imgFileSize = BITMAP_IMG_DATA_OFFSET + imgDataSize;
			
			// The whole file is built in memory, so it can be written with one call.
			ByteBuffer fileBuffer = ByteBuffer.allocate(imgFileSize);
			// BMP header fields are little-endian. Example: w = 5 gives 15 bytes per row, padding
			// (4 - 15 % 4) % 4 = 1, so a row takes 16 bytes; h = 2 gives 32 data bytes and a 54 +
			// 32 = 86 byte file.
			fileBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			// File Header
			
			// bfType
			fileBuffer.put((byte)0x42); // 'B'
			fileBuffer.put((byte)0x4D); // 'M'
			
			// bfSize
			fileBuffer.putInt(imgFileSize);
			
			// bfReserved1
			fileBuffer.putShort((short) 0);

			// bfReserved2
			fileBuffer.putShort((short) 0);
			
			// bfOffBits
			fileBuffer.putInt(BITMAP_IMG_DATA_OFFSET);
			
			// Info Header
			
			// biSize
			fileBuffer.putInt(BITMAP_INFO_HEADER_SIZE);
			
			// biWidth
			fileBuffer.putInt(w);

			// biHeight
			fileBuffer.putInt(h);

			// biPlanes
			fileBuffer.putShort((short) 1);
			
			// biBitCount : 24 bpp
			fileBuffer.putShort((short) 24);
			
			// biCompression
			fileBuffer.putInt(0);

			// biSizeImage
			fileBuffer.putInt(imgDataSize); 

			// biXPelsPerMeter
			fileBuffer.putInt(3780); // about 96 DPI

			// biYPelsPerMeter
			fileBuffer.putInt(3780);

			// biClrUsed
			fileBuffer.putInt(0);

			// biClrImportant
			fileBuffer.putInt(0);

			// Image Data
			int nbPixels = w * h;
			// getPixels fills this array row by row with stride w, starting at (x, y), so pixel
			// (i, j) is at (i - x) + (j - y) * w.
			int[] pixels = new int[nbPixels];
			bmpScreenshot.getPixels(pixels, 0, w, x, y, w, h);
			int bgrIndex, pixel, rowShift;
			byte bgr[] = new byte[3 * w];
			// Rows are written from the bottom up, because a positive biHeight marks a bottom-up
			// BMP.
			for (int j = y + h - 1; j >= y; j--) {
				rowShift = (j - y) * w;
				bgrIndex = 0;
				for (int i = x; i < x + w; i++) {
					pixel = pixels[(i - x) + rowShift];
					bgr[bgrIndex++] = (byte)pixel; // blue
					bgr[bgrIndex++] = (byte)(pixel >> 8); // green
					bgr[bgrIndex++] = (byte)(pixel >> 16); // red
				}
				fileBuffer.put(bgr);
				// Zero bytes bring each row to a multiple of 4, matching imgDataSize.
				for (int p = 0; p < rowPadding; p++) {
					fileBuffer.put((byte)0);
				}
			}
			
			// The file goes under the application's private data directory. Missing parent
			// directories are created, and an existing file is overwritten.
			ApplicationInfo applicationInfo = activity.getApplicationInfo();
			String strFilePath = applicationInfo.dataDir + "/elips_fs/" + path;
			File fScreenshot = new File(strFilePath);			
			new File(fScreenshot.getParent()).mkdirs();
			
		    fos = new FileOutputStream(fScreenshot, false);	    
		    fos.write(fileBuffer.array());
			
		} catch (Exception e) {
			// Any failure, including an out-of-range rectangle or an I/O error, reaches the caller
			// as a RuntimeException; the stream is still closed in finally.
			throw new RuntimeException(e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					/* ignore */
				}
			}
		}
	}
	
	/**
	 * The four address book calls pass their arguments unchanged to the contact manager's
	 * interface and return its result.
	 */
	public int AddressBookAddContact (String fullname, String[] values, int[] valueTypes, String[] labels, int[] labelTypes, String[] subTypes, int[] subTypeTypes) 
	{
		return ElipsContactManager.getInterface().AddressBookAddContact(fullname, values, valueTypes, labels, labelTypes, subTypes, subTypeTypes);
	}

	public int AddressBookUpdateContact (String recordId, String fullname, String[] values, int[] valueTypes, String[] labels, int[] labelTypes, String[] subTypes, int[] subTypeTypes) 
	{
		return ElipsContactManager.getInterface().AddressBookUpdateContact(recordId, fullname, values, valueTypes, labels, labelTypes, subTypes, subTypeTypes);
	}

	public int AddressBookGetContacts (int fields, int callbackUserData, int containerUserData) 
	{
		return ElipsContactManager.getInterface().AddressBookGetContacts(fields, callbackUserData, containerUserData);
	}

	public int AddressBookDeleteContact (String recordId) 
	{
		return ElipsContactManager.getInterface().AddressBookDeleteContact(recordId);
	}
	
	/**
	 * New lists are hidden and not focusable, with a black background and zero-size absolute
	 * params until setSize places them.
	 */
	public Object createList(int pixels) {
		ElipsList widget = new ElipsList(elipsSurfaceView.getContext());
		widget.setElipsNativeData(pixels);		
		// The platform divider is kept so that listSetDividerColor(-2) can restore it later.
		widget.defaultDivider = widget.getDivider();
		widget.defaultDividerHeight = widget.getDividerHeight();
		widget.setVisibility(View.INVISIBLE);
		// The cache color hint matches the background so scrolling redraws with the same black.
		widget.setBackgroundColor(getDefaultListBackgroundColor());
		widget.setCacheColorHint(getDefaultListBackgroundColor());
		widget.setFocusable(false);
		
		ElipsAbsoluteLayout.LayoutParams lp = new ElipsAbsoluteLayout.LayoutParams(0, 0);
		widget.setLayoutParams(lp);
		return widget;
	}
	
	private int getDefaultListBackgroundColor() {
		return 0xFF000000;		
	}
	
	 /**
	  * The first call creates the adapter. Later calls re-set the adapter when setUserData reports
	  * true, and otherwise only notify a data change.
	  */
	 public void listSetDataProvider(ListView listView, int userData) {
		 if (!discardListSetDataProvider) {
			 ElipsListAdapter ad = (ElipsListAdapter) listView.getAdapter();
			 if (ad == null) {
				 ad = new ElipsListAdapter();
				 ad.setUserData(userData);
				 listView.setAdapter(ad);
			 } else if (ad.setUserData(userData)) 
				 listView.setAdapter(ad);
			 else
				 ad.notifyDataSetChanged();
		 }
	 }

	 /**
	  * The sender argument is ignored; the adapter drops the rows it has built so the next layout
	  * builds new ones.
	  */
	 public void listSetItemRenderer(ListView listView, String sender) {			
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null)
			 adapter.clearList();
	 }

	 /**
	  * Returns the native userData of the row at (section, row). A visible child with the matching
	  * flat position is used when one exists.
	  */
	 public int listGetItemAt(ListView listView, int section, int row) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 int position = adapter.getPositionForIndexPath(section, row);
		 ElipsListItemLayout result = null;
		 for (int i = 0; i < listView.getChildCount(); i++) {
			 View view = listView.getChildAt(i);
			 if (view instanceof ElipsListItemLayout) {
				ElipsListItemLayout item = (ElipsListItemLayout) view;
				if (item.getPosition() == position) {
					result = item;
					break;
				}
			 }
		 }
		 // A row that is not on screen is built by getView with no view to reuse, and the console
		 // records that it was not found.
		 if (result == null) {
			 System.out.println("listGetItemAt: item NOT found for position " + position);
			 result = (ElipsListItemLayout) listView.getAdapter().getView(position, null, listView);
		 }
		 return result.userData;
	 }

	 /**
	  * Pixel offset of the list's scroll: the y of the first visible position minus the first
	  * child's top. For example, y 300 and a top of -20 give 320.
	  */
	 public int listGetVerticalScrollPositionInPixels(ListView listView) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 int result = adapter.getYForPosition(listView, listView.getFirstVisiblePosition());
		 View v = listView.getChildAt(0);
	     if (v != null) 
	    	 result = result - v.getTop();
	     return result;
	 }
	 
	 /**
	  * Scrolls by the difference over 200 ms, for example from 320 to 500 by 180 pixels. Any
	  * failure of the reflective call leaves the list where it is.
	  */
	 public void listSetVerticalScrollPositionInPixels(ListView listView, int y) {
		 int currentY = listGetVerticalScrollPositionInPixels(listView);
		 if (y != currentY) {
			 // smoothScrollBy is looked up by reflection as it may be missing on the running platform
			 try {
				 Method m = listView.getClass().getMethod("smoothScrollBy", new Class[]{int.class, int.class});
				 m.invoke(listView, new Object[]{y - currentY, 200});
			 } catch (Exception e) 
			 {
			 } 
		 } 
	 }
	 
	 /** The section and row of the first visible row; a section header gives its section and row 0. */
	 private ElipsListAdapter.IndexPath listGetFirstVisibleIndexPath(ListView listView) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 ElipsListAdapter.IndexPath indexPath = adapter.new IndexPath();
		 adapter.positionToIndexPath(listView.getFirstVisiblePosition(), indexPath);
		 // Header rows report row 0 instead of the value positionToIndexPath set.
		 if (indexPath.isSectionHeader)
			 indexPath.row = 0;
		 return indexPath;
	 }

	 /**
	  * Each call makes its own lookup, so section and row read in two calls can come from
	  * different scroll states.
	  */
	 public int listGetSectionPosition(ListView listView) {
		 return listGetFirstVisibleIndexPath(listView).section;
	 }

	 public int listGetRowPosition(ListView listView) {
		 return listGetFirstVisibleIndexPath(listView).row;
	 }

	 /**
	  * Converts the index path to a pixel y through the adapter, then reuses the smooth pixel
	  * scroll.
	  */
	 public void listSetVerticalScrollPosition(ListView listView, int section, int row) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 int y = adapter.getYForIndexPath(listView, section, row);
		 listSetVerticalScrollPositionInPixels(listView, y);		 
	 }

	 /**
	  * Requires an ElipsList, since the view is cast without a check.
	  */
	 public void listSetSelectedPosition(ListView listView, int position, boolean selected) {
		 ElipsList elipsList = (ElipsList)listView;
		 elipsList.setSelectedPosition(position, selected);
	 }

	 /**
	  * Maps (section, row) to a flat position and selects it with selected set to false.
	  */
	 public void listSetSelectedIndex(ListView listView, int section, int row) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 int position = adapter.getPositionForIndexPath(section, row);
		 listSetSelectedPosition(listView, position, false);
	 }

	 /**
	  * State 1 makes the selector fully opaque; any other value hides it with alpha 0 without
	  * changing the selection.
	  */
	 public void listShowSelection(ListView listView, int state) {
		 ElipsList elipsList = ((ElipsList)listView);
		 elipsList.getSelector().setAlpha((state == 1) ? 255 : 0);
	 }
	 
	 /**
	  * -1 removes the divider, -2 restores the platform divider saved by createList, and any other
	  * color draws an opaque 1-pixel line.
	  */
	 public void listSetDividerColor(ListView listView, int color) {
		 if (color == -1) {
			listView.setDivider(null);
			listView.setDividerHeight(0);
		 } else if (color == -2) {
			listView.setDivider(((ElipsList)listView).defaultDivider);
			listView.setDividerHeight(((ElipsList)listView).defaultDividerHeight);
		 } else {
			listView.setDivider(new ColorDrawable(0xFF000000 | color));
			listView.setDividerHeight(1);
		 }
	 }

	 /**
	  * The new color applies to rows drawn after notifyDataSetChanged; a list without an adapter
	  * is left unchanged.
	  */
	 public void listSetSectionBackgroundColor(ListView listView, int color) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null) {
			 adapter.setSectionBackgroundColor(color);
			 adapter.notifyDataSetChanged();
		 }
	 }

	 public void listSetSectionTextColor(ListView listView, int color) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null) {
			 adapter.setSectionTextColor(color);
			 adapter.notifyDataSetChanged();
		 }
	 }

	 /**
	  * Maps "left", "right" and "center" to a section gravity; an unknown string gives left.
	  * "center" here is full CENTER, both axes, unlike textSetAlignment.
	  */
	 public void listSetAlignment(ListView listView, String align) {
		 int alignment = Gravity.LEFT;
			if (align.equals("left"))
				alignment = Gravity.LEFT;
			if (align.equals("right"))
				alignment = Gravity.RIGHT;
			if (align.equals("center"))
				alignment = Gravity.CENTER;
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null) {
			 adapter.setSectionGravity(alignment);
			 adapter.notifyDataSetChanged();
		 }
	 }

	 /**
	  * The mode goes to the adapter unchanged, and the rows are redrawn.
	  */
	 public void listSetMode(ListView listView, int mode) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null) {
			 adapter.setMode(mode);
			 adapter.notifyDataSetChanged();
		 }
	 }

	 /**
	  * Only the list argument is used. The adapter keeps its current userData and, as in
	  * listSetDataProvider, is either re-set or notified.
	  */
	 public void listDataProviderChanged(ListView listView, int hasEditedContent, int editedRow, int editedSection, int addedRow, int addedSection) {
		 ElipsListAdapter adapter = (ElipsListAdapter) listView.getAdapter();
		 if (adapter != null) {
			 // Releases the rows built from the old data, so that every row is built anew.
			 adapter.clearList();
			 // Re-applying the same userData lets the adapter decide whether it must be
			 // re-attached.
			 if (adapter.setUserData(adapter.getUserData()))
				 listView.setAdapter(adapter);
			 else
			 	adapter.notifyDataSetChanged();
		 }
	 }
	 
	 /**
	  * Builds a dialog that cannot be cancelled, so it closes only through a button. Each button
	  * reports its own flag to onDialogClosed.
	  */
	 public void displayAlert(final String title, final String message, String iconPath, final int buttonFlags, final int callback, final int callbackUserData) {
		 AlertDialog.Builder builder;
		 if (ElipsScreenStackManager.isScreenStack)
			 builder = new AlertDialog.Builder(ElipsScreenStackManager.currentActivity);
		 else
			 builder = new AlertDialog.Builder(elipsSurfaceView.getContext());
		 // The builder uses the current screen-stack activity in that mode, and otherwise the root
		 // view's context.
		 builder.setTitle(title).setMessage(message).setCancelable(false);

		 // The icon path is appended directly to workingDir without getFullPath mapping.
		 if (iconPath != null) {
			 builder.setIcon(new BitmapDrawable(workingDir+iconPath));  	       
		 }

		 // OK and Yes both use the positive slot. When both flags are set, Yes is set later and is
		 // the one shown.
		 if ((buttonFlags & NATIVE_ALERT_BUTTON_OK) != 0) {
			 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 onDialogClosed(NATIVE_ALERT_BUTTON_OK, callback, callbackUserData);
				 }
			 });
		 }
		 if ((buttonFlags & NATIVE_ALERT_BUTTON_YES) != 0) {
			 builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 onDialogClosed(NATIVE_ALERT_BUTTON_YES, callback, callbackUserData);
				 }
			 });
		 }				
		 // No takes the negative slot and Cancel the neutral one, so both can appear together with
		 // OK or Yes.
		 if ((buttonFlags & NATIVE_ALERT_BUTTON_NO) != 0) {
			 builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 onDialogClosed(NATIVE_ALERT_BUTTON_NO, callback, callbackUserData);
				 }
			 });
		 }
		 if ((buttonFlags & NATIVE_ALERT_BUTTON_CANCEL) != 0) {
			 builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 onDialogClosed(NATIVE_ALERT_BUTTON_CANCEL, callback, callbackUserData);
				 }
			 });
		 }
		 // Called on the caller's thread; AlertDialog must be shown from the UI thread of the
		 // chosen context.
		 builder.show();	
	 }
	 
	 /**
	  * Returned hidden; the engine shows it with setVisibility and starts it with
	  * activityIndicatorRun.
	  */
	 public Object createActivityIndicator(int pixels) {
		 ElipsActivityIndicator widget = new ElipsActivityIndicator(elipsSurfaceView.getContext());
		 widget.setElipsNativeData(pixels);
		 widget.setVisibility(View.INVISIBLE);
		 return widget;		
	 }
	 
	 /**
	  * Any nonzero value starts the indicator, and zero stops it.
	  */
	 public void activityIndicatorRun(ElipsActivityIndicator activityIndicator, int running) {
		 activityIndicator.setRunning(running != 0);
		 
	 }
	 
	 /**
	  * Only sizes 0 and 1 are applied; other values leave the current style.
	  */
	 public void activityIndicatorSetStyle(ElipsActivityIndicator activityIndicator, int sizeModifier) {
		 if (sizeModifier == 0)
			 activityIndicator.setProgressBar(0);
		 if (sizeModifier == 1)
			 activityIndicator.setProgressBar(1);			 
		 
	 }
	 
	 /**
	  * Check boxes and radio buttons start hidden and carry the native pixel handle, like the
	  * other widgets.
	  */
	 public Object createCheckBox(int pixels){
		 ElipsCheckBox widget = new ElipsCheckBox(elipsSurfaceView.getContext());
		 widget.setElipsNativeData(pixels);
		 widget.setVisibility(View.INVISIBLE);
		 return widget;	
	 }

	 public Object createRadioButton(int pixels){
		 ElipsRadioButton widget = new ElipsRadioButton(elipsSurfaceView.getContext());
		 widget.setElipsNativeData(pixels);
		 widget.setVisibility(View.INVISIBLE);
		 return widget;	
	 }
	 

	 /**
	  * For radio buttons the change goes through only while setChecked is enabled. It is disabled
	  * for the duration, so the listener from toggleButtonSetClickedFunc does not report it.
	  */
	 public void toggleButtonSetChecked(CompoundButton button, int state){
		 if (button instanceof ElipsRadioButton) {
			if (((ElipsRadioButton)button).isSetCheckedEnabled()) {
				((ElipsRadioButton)button).disableSetChecked();
				button.setChecked(state != 0);
				((ElipsRadioButton)button).enableSetChecked();
			}
		 } else {
			 // Check boxes are changed directly, so the checked-change listener reports this
			 // change to the engine as well.
			 button.setChecked(state != 0);
		 }
	 }

	 public void toggleButtonSetEnabled(CompoundButton button, int state){
		 button.setEnabled(state != 0);
	 }

	 /**
	  * When the button has not been measured yet, a measure pass is forced and its result
	  * returned.
	  */
	 public int toggleButtonGetWidth(CompoundButton button){
		 int result = button.getMeasuredWidth();
		 if (result == 0) {
			 button.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			 result = button.getMeasuredWidth();			 
		 }
		 return result;
	 }
	 
	 /**
	  * Same lazy measuring as toggleButtonGetWidth, for height.
	  */
	 public int toggleButtonGetHeight(CompoundButton button){
		 int result = button.getMeasuredHeight();
		 if (result == 0) {
			 button.measure(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			 result = button.getMeasuredHeight();			 
		 }
		 return result;
	 }
	 
	 /**
	  * The checked and enabled getters map the state to 1 or 0 for the native side.
	  */
	 public int toggleButtonIsChecked(CompoundButton button){
		 return button.isChecked() ? 1 : 0; 
	 }
	 
	 public int toggleButtonIsEnabled(CompoundButton button){
		 return button.isEnabled() ? 1 : 0; 
	 }
	 

	 /**
	  * Radio buttons report only a change to checked, and only while setChecked is enabled; check
	  * boxes report every change, including ones made by code.
	  */
	 public void toggleButtonSetClickedFunc(CompoundButton button, final int userData){
		 
		 button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 boolean isRadioButton = (buttonView instanceof ElipsRadioButton);
				 if (isRadioButton) {
					// Disabling setChecked during the callback makes any setChecked made by the
					// engine in it skip both the change and a nested report.
					if (isChecked && ((ElipsRadioButton)buttonView).isSetCheckedEnabled()) {
						((ElipsRadioButton)buttonView).disableSetChecked();
						toggleButtonClickedCallback(userData);
						((ElipsRadioButton)buttonView).enableSetChecked();
					}
				 } else {
					 // Unchecking a check box is reported too, with the same userData.
					 toggleButtonClickedCallback(userData);
				 }				
			}				 
		 }
		 );
	 }
	 
	 /**
	  * Labels and texts differ only in the flag passed to the ElipsLabel constructor.
	  */
	 public Object createLabel(int pixels){
		ElipsLabel widget =  new ElipsLabel(elipsSurfaceView.getContext(),true);
		widget.setElipsNativeData(pixels);
		widget.setVisibility(View.INVISIBLE);
		return widget;
	 }

	 public Object createText(int pixels){
		ElipsLabel widget =  new ElipsLabel(elipsSurfaceView.getContext(),false);
		widget.setElipsNativeData(pixels);
		widget.setVisibility(View.INVISIBLE);
		return widget;
	 }
	
	 /**
	  * Width and height come from the label's own text measurement.
	  */
	 public int labelGetTextWidth(ElipsLabel label){
		 return label.getTextWidth();
	 }
	 
	 public int labelGetTextHeight(ElipsLabel label){
		 return label.getTextHeight();
	 }

	 public void labelSetTextSize(ElipsLabel label,String size){
		 label.setFontSize(size);
	 }
	 
	 /**
	  * The size becomes a decimal string, for example 12 becomes "12", and goes through the string
	  * overload's path.
	  */
	 public void labelSetTextSize(ElipsLabel label,int size){
		 label.setFontSize("" + size);
	 }

	 /**
	  * Any style other than "italic" clears italic, and any weight other than "bold" clears bold.
	  */
	 public void labelSetFontStyle(ElipsLabel label,String style){
		 label.setItalic(style.equals("italic"));
	 }

	 public void labelSetFontWeight(ElipsLabel label,String weight){
		 label.setBold(weight.equals("bold"));
	 }
	 
	 public void labelSetFontFamily(ElipsLabel label,String family){
		 label.setFontFamily(family);
	 }
	 
	 /**
	  * Only "underline" sets the underline; any other value removes it.
	  */
	 public void labelSetTextDecoration(ElipsLabel label,String decoration){
		 // The flag keeps any text change raised while the underline is applied from reaching
		 // labelTextChangedCallback.
		 isLabelTextChangedByCode = true;
		 if(decoration.equals("underline")){
			 label.setUnderline(true);
		 }else{
			 label.setUnderline(false);
		 }
		 isLabelTextChangedByCode = false;
	 }
	 
	 public void labelStylesApplied(ElipsLabel label){
		 label.applyStyles();
	 }
	 
	 /**
	  * Only 1 counts as true for bold and italic.
	  */
	 public void labelRegisterFont(String familyName, String fontName, String filePath, int isBold, int isItalic){
		 ElipsLabel.registerFont(familyName, fontName, filePath, (1 == isBold), (1 == isItalic));
	 }
	 
	 /**
	  * Every text change is reported except those made inside textSetText and
	  * labelSetTextDecoration, which raise isLabelTextChangedByCode.
	  */
	 public void labelSetTextChangedFunction(ElipsLabel textView, final int userData){
		 
		 textView.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void afterTextChanged(Editable arg0) {				
			}
	
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {				
			}
	
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (!isLabelTextChangedByCode) {
					labelTextChangedCallback(userData);
				}
			}
		}
		);
		
	}
	
	/**
	 * Sets text without notifying the engine, and for labels resets the text size while the flag
	 * is still raised.
	 */
	public void textSetText(TextView textView, String text){	
		isLabelTextChangedByCode = true;		
		textView.setText(text);
		if (textView instanceof ElipsLabel)
			((ElipsLabel)textView).resetTextSize();
		isLabelTextChangedByCode = false;
	
	}	
	
	
	/**
	 * Returns the view's current text as a String.
	 */
	public String textGetText(TextView textView) {
		String result = textView.getText().toString();
		return (result == null) ?  "" : result;
	 }	
	
		 /**
		  * The color is made opaque, as in editTextSetColor.
		  */
		 public void textSetColor(TextView txtView, int color) {
			 txtView.setTextColor(ColorStateList.valueOf(0xFF000000|color));
		 }
	 
		 public void textSetTextSize(TextView txtView, int size) {
			 txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		 }
		
		 /**
		  * setGravity replaces the whole gravity, so any vertical gravity set earlier is dropped.
		  * An unknown string gives left.
		  */
		 public void textSetAlignment(TextView txtView, String align) {		
			 int alignment = Gravity.LEFT;
				if (align.equals("left"))
					alignment = Gravity.LEFT;
				if (align.equals("right"))
					alignment = Gravity.RIGHT;
				if (align.equals("center"))
					alignment = Gravity.CENTER_HORIZONTAL;
			 txtView.setGravity(alignment);
		 }
		
		 public void textSetPadding(TextView txtView, int l, int t, int r, int b) {
			 txtView.setPadding(l, t, r, b);
		 }
	
	/**
	 * Creates a throwaway WebView only to read its default user agent, then destroys it. Returns
	 * null if the view has no settings.
	 */
	public String getUserAgent() {
		String uagent = null;
		WebView wv = new WebView(elipsSurfaceView.getContext());
		if (wv != null) {
			WebSettings ws = wv.getSettings();
			if (ws != null) {
				uagent = ws.getUserAgentString();
				wv.destroy();
			}
		}
		return uagent;
	}

	/**
	 * Starts from the ANDROID_ID setting and replaces it with the telephony device id whenever one
	 * is available.
	 */
	public String getDeviceId()
	{
		String deviceUID = "";
		// String concatenation turns a null ANDROID_ID into the text "null".
		deviceUID += Settings.Secure.getString(elipsSurfaceView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		TelephonyManager tm = (TelephonyManager) elipsSurfaceView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			String deviceId  = tm.getDeviceId();
			if (deviceId != null)
				deviceUID = deviceId;
		}
		
		
		return deviceUID;
	}
	
	/**
	 * Three-letter language and two-letter country joined by an underscore, for example "eng_US"
	 * for English in the United States.
	 */
	public String getDeviceLanguage()
	{
		Locale loc = Locale.getDefault();				
		return (loc == null) ? null : loc.getISO3Language()  + "_" + loc.getCountry(); 
	}

	/**
	 * Null when the device has no telephony service; otherwise the operator name, which can be
	 * empty.
	 */
	public String getCarrierName()
	{
		TelephonyManager tm = (TelephonyManager) elipsSurfaceView.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = (tm == null) ? null : tm.getNetworkOperatorName(); 
		return carrierName;
	}
	
	public String getDeviceName()
	{
		return android.os.Build.MODEL;
	}
	
	public String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns "Wifi", "Mobile" or "NoData". A missing or disconnected network gives "NoData".
	 */
	public String getNetworkConnectionType() {		
		String result = "NoData";
		ConnectivityManager connect = (ConnectivityManager) elipsSurfaceView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connect.getActiveNetworkInfo();
		if (info != null && info.isConnected())
		{
			// A roaming connection is reported as "NoData" whatever its type.
			if (info.isRoaming())
				result = "NoData";
			else
			{
				// Types other than WIFI and MOBILE, such as Ethernet, also give "NoData".
				int nType = info.getType();
				if (nType == ConnectivityManager.TYPE_WIFI)//WIFI type
					result= "Wifi";
				else if (nType == ConnectivityManager.TYPE_MOBILE)//Mobile type
					result= "Mobile";
				else
					result= "NoData";
			}
		}		
		return result;
	}
	
	/**
	 * Removing the entry hands the view over once; a second call for the same index returns null.
	 */
	public View screenStackGetScreenView(final Integer screenIndex) {
	    return newScreenViewMap.remove(screenIndex);
	}

	/**
	 * Turns on screen-stack mode for the whole class and makes the root view's activity current.
	 * That activity must be an ElipsBaseActivity or the cast throws.
	 */
	public Object createScreenStack(int flexWidgetIndex, int pixels) {
		ElipsScreenStackManager.isScreenStack = true;
		ElipsScreenStackManager.currentActivity = (ElipsBaseActivity)elipsSurfaceView.getContext();
	
		ElipsLayout widget = elipsSurfaceView;
		widget.setElipsNativeData(pixels);
		elipsSurfaceView.elipsDrawable.flexWidget = flexWidgetIndex;
		// The root screen draws into buffer 0, the same index screenStackGoToScreen gives screen
		// 0.
		elipsSurfaceView.elipsDrawable.screenStackBufferIndex = 0;		
		return widget;
	}	
	
	/**
	 * Index 0 installs the first screen inside the root view. Any other index launches a new
	 * ElipsScreenViewActivity that fetches the view through screenStackGetScreenView.
	 */
	public void screenStackGoToScreen(View screen, int flexWidgetIndex) {
		if (flexWidgetIndex == 0) {
			ElipsLayout baseLayout = (ElipsLayout)screen;			
			ElipsScreenStackManager.currentActivity.child = baseLayout;
			// The native stack learns of screen 0 before it is sized to the root view's current
			// dimensions.
			screenStackAdd(0);
			baseLayout.elipsDrawable.screenStackBufferIndex = 0;
			elipsSurfaceView.addView(screen);
			getInstance().screenStackSetSize(0, elipsSurfaceView.getWidth(), elipsSurfaceView.getHeight());
			ElipsScreenStackManager.addScreenViewActivity((ElipsBaseActivity)elipsSurfaceView.getContext());
			// The new activity's window gets the current fullscreen state, so earlier
			// setFullScreen calls apply to it.
			if (!isFullScreen)
				((ElipsBaseActivity)elipsSurfaceView.getContext()).getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				((ElipsBaseActivity)elipsSurfaceView.getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
	    	try {
	    		// The view is stored before the activity starts, so it is waiting when the
	    		// activity asks for it by index.
	    		Integer screenIndex = new Integer(flexWidgetIndex);
		    	newScreenViewMap.put(screenIndex, screen);
		    	_isDisplayingElipsActivity = true;
			    Intent intent = new Intent(elipsSurfaceView.getContext(), Class.forName(packageName + ".ElipsScreenViewActivity"));
			    intent.putExtra("screenIndex", screenIndex);
			    // A missing activity class is ignored, leaving the view stored but never shown.
			    elipsSurfaceView.getContext().startActivity(intent);	
	    	} catch (ClassNotFoundException e) {
			}	
    	}
	}
	
	/**
	 * Records the target index in the manager and finishes the current activity.
	 */
	public void screenStackGoBackToScreen(int flexWidgetIndex) {
	    // Stored before finish so the target is known when the activity closes.
	    ElipsScreenStackManager.goBackUntilIndex = flexWidgetIndex;
		_isDisplayingElipsActivity = true;
		ElipsScreenStackManager.currentActivity.finish();
	}

	/**
	 * The index is ignored; labels and icons replace the application menu arrays.
	 */
	public void applicationSetMenu(int index, String[] labels, String[] icons) {
		applicationMenuLabelArray = labels;
		applicationMenuIconArray = icons;			
	}
		
	/**
	 * Static, so the arrays outlive the instance until the next applicationSetMenu.
	 */
	public static String applicationMenuLabelArray[];
	public static String applicationMenuIconArray[];		

	/**
	 * Asks the platform to rebuild the options menu, only on API level 11 and higher, where
	 * invalidateOptionsMenu exists.
	 */
	public void invalidateOptionMenu(int flexWidgetIndex) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Activity currentActivity = null;
			if (ElipsScreenStackManager.isScreenStack) {
				// In screen-stack mode the activity is picked by index; an index outside the list
				// leaves the menu unchanged.
				if (flexWidgetIndex < ElipsScreenStackManager.activityList.size())
					currentActivity = ElipsScreenStackManager.activityList.get(flexWidgetIndex);
			} else {
				currentActivity = (Activity)elipsSurfaceView.getContext();
			}
			if (currentActivity != null) {
				try {
		      		// Called through reflection so the code compiles against older platform
		      		// versions; failures are printed and ignored.
		      		Method m = currentActivity.getClass().getMethod("invalidateOptionsMenu");
					m.invoke(currentActivity);
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a TabHost from code: a vertical LinearLayout holding a TabWidget and a FrameLayout.
	 * It starts hidden.
	 */
	public Object createTabNavigator(int pixels) {
		final ElipsTabHost tabHost = new ElipsTabHost(elipsSurfaceView.getContext());
		tabHost.setElipsNativeData(pixels);
		
		LinearLayout lay = new LinearLayout(elipsSurfaceView.getContext());
		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		lay.setLayoutParams(lparams);
		lay.setOrientation(LinearLayout.VERTICAL);
		
		TabWidget tabWidget = new TabWidget(elipsSurfaceView.getContext());
		// TabHost.setup finds its parts by these framework ids, so they must be set before setup.
		tabWidget.setId(android.R.id.tabs);
		LinearLayout.LayoutParams lparams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tabWidget.setLayoutParams(lparams1);
		lay.addView(tabWidget);

		FrameLayout frameLayout = new FrameLayout(elipsSurfaceView.getContext());
		frameLayout.setId(android.R.id.tabcontent);
		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);		
		frameLayout.setLayoutParams(lparams2);
		lay.addView(frameLayout);		
		tabHost.addView(lay);

		// Must follow adding the children, since setup looks them up.
		tabHost.setup();
		tabHost.setVisibility(View.INVISIBLE);
		
		// The native handle is captured for the listener, which reports selections with it.
		final int nativeWidget = pixels;		

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

		    public void onTabChanged(String tabId) {
		    	// Changing tabs hides the keyboard first, so a field in the old tab does not keep
		    	// it open.
		    	InputMethodManager imm = (InputMethodManager) tabHost.getCurrentTabView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		 	    imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		 	    // Tab ids are the decimal indexes set by tabNavigatorSetItems, so parsing gives
		 	    // the selected index.
		 	    tabNavigatorSetSelectedIndex(nativeWidget, Integer.parseInt(tabId));
		 	      }});
		
		return tabHost;
	}

	/**
	 * Replaces every tab. The icons and items arrays must be at least as long as labels, and a
	 * null icon gives a text-only tab.
	 */
	public void tabNavigatorSetItems(TabHost tabHost, String[] labels, String[] icons, View[] items, final int tabBarUserData) {
		tabHost.clearAllTabs();		
		for (int i = 0; i < labels.length; i++) {
			// The tag is the decimal index, which the change listener parses back, for example "2"
			// for the third tab.
			TabHost.TabSpec tabItem = tabHost.newTabSpec("" + i);			
			// Icon paths are appended directly to workingDir.
			if (icons[i] == null)
				tabItem.setIndicator(labels[i]);				
			else {
				final Drawable drawable = new BitmapDrawable(workingDir + icons[i]);
			 	tabItem.setIndicator(labels[i], drawable);
			}
		 	final int j = i;
		 	final View item = items[i];			
		 	// The factory builds the tab's content when the tab is first needed, wrapping the
		 	// engine's view in an ElipsTabNavigatorItemLayout that carries the index and the tab
		 	// bar's userData.
		 	tabItem.setContent(new TabHost.TabContentFactory() {
		 	      public View createTabContent(String tag) {	    
					ElipsTabNavigatorItemLayout elipsTp = new ElipsTabNavigatorItemLayout(ElipsPort.elipsSurfaceView.getContext(), tabBarUserData);
					elipsTp.index = j;
					elipsTp.setTabNavigatorItem(item);				
					return elipsTp;		
		 	      }
		 	});
		 	tabHost.addTab(tabItem);
		}		
	}

	/**
	 * A change of tab fires the change listener, which reports the new index to the engine.
	 */
	public void tabNavigatorSelectIndex(TabHost tabHost, int index){
		tabHost.setCurrentTab(index);
	}

	/**
	 * 
	 * @return Path to the external storage dir
	 */
	public String getExternalStorageDir()
	{
		// Path of the primary external storage, whether or not it is mounted.
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * True only when storage is mounted read-write; read-only and other states give false.
	 */
	public boolean isSDCardMounted()
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}
	
	/**
	 * Passes the message to NativeProxy unchanged and returns its reply.
	 */
	public String handleNativeRequest(String jsInput) {
		return NativeProxy.handleJSMessage(jsInput);
	}

	/**
	 * The native return is posted to the root view's thread, so the engine receives proxy results
	 * on the UI thread whichever thread produced them.
	 */
	@Override
	public void nativeProxyAsyncReturn(final String key, final String json) {
		// The execution request is posted the same way, in call order.
		elipsSurfaceView.post(new Runnable() {
			@Override
			public void run() {
				proxyAsyncReturn(key, json);
			}				
		});
	}

	@Override
	public void nativeProxyExec(final String functionName, final String nativeName, final String json) {
		elipsSurfaceView.post(new Runnable() {
			@Override
			public void run() {
				proxyExec(functionName, nativeName, json);
			}				
		});
	}

	/**
	 * The screen-stack current activity in that mode, otherwise the root view's activity.
	 */
	@Override
	public Activity nativeProxyGetActivity() {
	    return (ElipsScreenStackManager.isScreenStack ? ElipsScreenStackManager.currentActivity : (Activity) elipsSurfaceView.getContext());
	}	
	
	/**
	 * Result handlers are held by the current activity, which must be an ElipsBaseActivity or the
	 * cast throws.
	 */
	@Override
	public void registerHandlerForActivityResult(int requestCode, IActivityResultHandler handler) {
		ElipsBaseActivity activity = (ElipsBaseActivity) nativeProxyGetActivity();
		activity.registerHandlerForActivityResult(requestCode, handler);
	}

	@Override
	public void unregisterHandlerForActivityResult(int requestCode) {
		ElipsBaseActivity activity = (ElipsBaseActivity) nativeProxyGetActivity();
		activity.unregisterHandlerForActivityResult(requestCode);		
	}

	/**
	 * Creates the shared player and tells the engine when playback ends.
	 */
	private void initSoundSystem() {
		mp = new MediaPlayer();
		// Returning false from onError makes MediaPlayer call onCompletion, so errors also end
		// with playAudioEndCallback.
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				return false;
			}
		});
		// Fires after each complete playback; stopSoundFile's pause does not trigger it.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				playAudioEndCallback();
			}
		});
	}
	
    /**
     * Sets the source and prepares synchronously, returning false on the listed exceptions.
     */
    private boolean _loadMediaPlayerSound(String path) {
        try {
	        // setDataSource on a player that already holds a source throws IllegalStateException,
	        // so a new load needs unloadSoundFile's reset first.
	        mp.setDataSource(path);
            mp.prepare();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();   
        }
        return false;
   }
    
	/**
	 * Loads a sound into the shared player and returns 6 on success or 0 on failure.
	 */
	public int loadSoundFile(String filePath) {
		if(null == mp) initSoundSystem();	
		
		int ret = 0;
        if (filePath.startsWith("http://")) {
      	  if (_loadMediaPlayerSound(filePath)) ret = SOUND_POOL_SIZE+1;
        } else {
      	  refUrl = workingDir+"/"+filePath;
      	  allowFileAccessForReading(refUrl);
      	  if (_loadMediaPlayerSound("file://" + workingDir + "/" + filePath)) ret = SOUND_POOL_SIZE+1;
        }		
		
		return ret;
	}

	/**
	 * Stops playback, resets the player to idle so it can accept a new source, and revokes the
	 * file grant. Always returns 1; a player must already exist.
	 */
	public int unloadSoundFile(int soundID) {
		int ret = 1;	
		stopSoundFile(soundID);
		// reset lets the next loadSoundFile call setDataSource again.
		mp.reset();
		if (refUrl != null) {
			revokeFileAccess(refUrl);
			refUrl = null;
		}
		return ret;
	}

	/**
	 * Maps a 0 to 100 volume to MediaPlayer's 0.0 to 1.0 scale on both channels, for example 50 to
	 * 0.5.
	 */
	public void setVolumeSoundFile(int soundID, int volume) {
		// Multiplying by 1.0f first keeps the division in floating point, so 50 gives 0.5 rather
		// than 0.
		float fVolume = volume * 1.0f/100;
		mp.setVolume(fVolume, fVolume);
	}

	/**
	 * Starts or resumes the loaded sound; the soundID argument is not used.
	 */
	public void playSound(int soundID) {
		mp.start();
	}

	public void pauseSoundFile(int soundID) {
		mp.pause();
	}
	
	/**
	 * Stop is a pause plus a rewind, which keeps the player prepared, so playSound starts again
	 * from the beginning.
	 */
	public void stopSoundFile(int soundID) {
		mp.pause();
		mp.seekTo(0);
	}
	
	/**
	 * Selects the scroll container from the two policies. Horizontal on with vertical "off" gives
	 * horizontal scrolling, and vertical on with horizontal "off" gives vertical scrolling.
	 */
	public Object createContentPane(int flexWidget, int pixelsAddress, String verticalPolicy, String horizontalPolicy) {
		FrameLayout layout;
		// Only the exact string "off" turns a direction off.
		if (!horizontalPolicy.equals("off") && verticalPolicy.equals("off")) {
			ElipsHorizontalScrollView scrollView = new ElipsHorizontalScrollView(elipsSurfaceView.getContext());
			layout = scrollView;
			scrollView.setNativeData(flexWidget, pixelsAddress);
		} else if (horizontalPolicy.equals("off") && !verticalPolicy.equals("off")) {
			ElipsScrollView scrollView = new ElipsScrollView(elipsSurfaceView.getContext());
			layout = scrollView;
			scrollView.setNativeData(flexWidget, pixelsAddress);
		} else {
			// Both directions on, or both "off", give the two-way scroll view.
			Elips2DScrollView scrollView = new Elips2DScrollView(elipsSurfaceView.getContext());
			layout = scrollView;
			scrollView.setNativeData(flexWidget, pixelsAddress);
		}
		return layout;
	}
	
	/**
	 * Only the content size is applied; x and y are not used.
	 */
	public void contentPaneScroll(ElipsScroll view, int x, int y, int w, int h) {
		view.setContentSize(w, h);
	}	

	    /**
	     * Asks the cipher how many output bytes len input bytes produce with the key in
	     * dataBuffer. With NoPadding in ECB this is len itself, for example 32 for 32. Returns -1
	     * if the cipher cannot be created or initialised.
	     */
	    private int cryptoGetOutputSize(java.nio.ByteBuffer dataBuffer, int len, int opmode) {
	    	// The key is the buffer's whole capacity, read from its current position.
	    	byte[] bytes = new byte[dataBuffer.capacity()];    	
	    	dataBuffer.get(bytes, 0, bytes.length);		
	    	// The position is reset afterwards so the caller's buffer is back at its start.
	    	dataBuffer.position(0);
	    	SecretKeySpec skey = new SecretKeySpec(bytes, "AES");
	    	int outputSize = -1;
	        try {
	        	Cipher cipher = Cipher.getInstance(CRYPTO_SETTINGS);
	        	cipher.init(opmode, skey);
				outputSize = cipher.getOutputSize(len);
			} catch (Exception e) {
				e.printStackTrace();
			}			
	        return outputSize;
		}

	    /**
	     * Encrypts or decrypts src into dest with the key in keyBuffer, returning the number of
	     * bytes written or -1 on any failure.
	     */
	    private int cryptoProcess(java.nio.ByteBuffer src, java.nio.ByteBuffer keyBuffer, java.nio.ByteBuffer dest, int opmode) {
	    	
	    	// Both buffers are rewound, so src is read from index 0 to its limit whatever position
	    	// it held.
	    	src.position(0);
	    	keyBuffer.position(0);
	    	// The key length is the buffer capacity: 16, 24 or 32 bytes select AES-128, AES-192 or
	    	// AES-256, and other lengths fail in init and give -1.
	    	byte[] bytes = new byte[keyBuffer.capacity()];
	        
	    	keyBuffer.get(bytes, 0, bytes.length);
	    	SecretKeySpec skey = new SecretKeySpec(bytes, "AES");
	    	
	        int res = -1;
	        try {
	        	Cipher cipher = Cipher.getInstance(CRYPTO_SETTINGS);
		        cipher.init(opmode, skey);
		        // doFinal advances dest's position by the bytes written; dest must have room for
		        // them or the call fails and returns -1.
		        res = cipher.doFinal(src, dest);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        return res;
	    }

	    /**
	     * Encrypt, decrypt and the two size queries only select the cipher mode for the shared
	     * helpers.
	     */
	    public int cryptoDecrypt(java.nio.ByteBuffer src, java.nio.ByteBuffer keyBuffer, java.nio.ByteBuffer dest) {
	    	return cryptoProcess(src, keyBuffer, dest, Cipher.DECRYPT_MODE);
	    }
	    
	    public int cryptoEncrypt(java.nio.ByteBuffer src, java.nio.ByteBuffer keyBuffer, java.nio.ByteBuffer dest) {
	    	return cryptoProcess(src, keyBuffer, dest, Cipher.ENCRYPT_MODE);
	    }

	    public int cryptoGetDecryptedSize(java.nio.ByteBuffer keyBuffer, int len) {
	    	return cryptoGetOutputSize(keyBuffer, len, Cipher.DECRYPT_MODE);
	    }
	    
	    public int cryptoGetEncryptedSize(java.nio.ByteBuffer keyBuffer, int len) {
	    	return cryptoGetOutputSize(keyBuffer, len, Cipher.ENCRYPT_MODE);
	    }
	    
	    // handle static touch events for widgets using virtual coords
	    public static boolean handleTouchEvent(
	    		int touchScreenUserData, 
	    		int touchAction,
	    		int x, 
	    		int y, 
	    		boolean isInside, 
	    		boolean isLastPositionOut) {
	    	// Returns false when the touch has no registered userData. Otherwise it returns the
	    	// engine's answer.
	    	boolean ret = false;
	    	if (touchScreenUserData != 0) {
	    	  // Moves are relabelled from the last inside/outside state: outside to inside gives
	    	  // ENTER, inside to outside gives LEAVE, and staying on one side stays MOVE.
	    	  if (touchAction == TOUCH_MOVE) {
	    		if (isInside) {
	    			if (!isLastPositionOut) 
	    				ret = handleTouchScreen(touchScreenUserData,
	    						touchAction,
	    						0,
	    						x,
	    						y);     	
	    			else
	    				ret = handleTouchScreen(touchScreenUserData,
	    						TOUCH_ENTER,
	    						0,
	    						x,
	    						y);                 	    		   
	    		} else {
	    			// A move that stays outside is still sent as MOVE, so the engine keeps
	    			// tracking a drag beyond the view.
	    			if (!isLastPositionOut) 
	    				ret = handleTouchScreen(touchScreenUserData,
	    						TOUCH_LEAVE,
	    						0,
	    						x,
	    						y);
	    			else
	    				ret = handleTouchScreen(touchScreenUserData,
	    						touchAction,
	    						0,
	    						x,
	    						y);                    		   
	    		}              	  
	    	  } else {
	    		// DOWN and UP go through unchanged. The touch count is always sent as 0.
	    		ret = handleTouchScreen(touchScreenUserData,
	    				touchAction,
	    				0,
	    				x,
	    				y);
	    	  }            }
	    	return ret;
	    }
	    
	    /**
	     * Maps DOWN, MOVE and UP to engine codes. Any other action, including CANCEL, gives -1,
	     * and manageTouchEvent passes those to the view's own handling.
	     */
	    public static int convertAction(int androidAction) {
	    	int action = 0;
	    	switch(androidAction) {
	            case MotionEvent.ACTION_DOWN:
	            	action = TOUCH_DOWN;
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            	action = TOUCH_MOVE;
	            	break;
	            case MotionEvent.ACTION_UP:
	            	action = TOUCH_UP;
	            	break;
	            default:
	            	action = -1;
	            	break;
	         }
	    	return action;
	    }
	    
	    /**
	     * Half-open bounds: for a 100 x 50 view, (99, 49) is inside and (100, 0) is not.
	     */
	    public static boolean isInside(int x, int y, int w, int h) {
	    	return (x>=0 && y>=0 && x<w && y<h);
	    }
	    
	    /**
	     * Only moves update the state. DOWN and UP leave it as it was.
	     */
	    public static boolean getIsLastPositionOut(int action, boolean isInside, boolean isLastPositionOut) {
            if (action == TOUCH_MOVE) {
            	if (isInside) {
            		if (isLastPositionOut) 
            			isLastPositionOut = false;
            	} else {
            		if (!isLastPositionOut)
            			isLastPositionOut = true;
            	}
            }
            return isLastPositionOut;
	    }

	    /**
	     * Returns false when any ancestor is a list item layout, and true otherwise, including for
	     * a null container.
	     */
	    public static boolean manageParentInList(ViewParent container) {
	    	boolean ret = true;
	    	if (container != null) {
		        // The walk goes up the parent chain until it runs out of parents.
		        do {
		        	if (container instanceof ElipsListItemLayout ||
		        	    container instanceof ElipsListDefaultItemLayout) {
		        		ret = false;
		        		break;
		        	}
		        	container = container.getParent();
		        }
		        while (container != null);
	    	}
	    	return ret;
	    }
	    
	    /**
	     * Sums the absolute-layout offsets of the host and its ancestors, stopping at the first
	     * one without absolute params. Hosts that are not ElipsLayout get (0, 0).
	     */
	    private static double[] getRawParent(ElipsNativeTouchHandler host) {
	    	double x = 0, y = 0;
	    	final double[] pos = new double[2];
	    	// Example: a host at (10, 20) inside a parent at (100, 0) whose own parent has other
	    	// params gives (110, 20).
	    	if (host instanceof ElipsLayout) {
		    	ViewParent container = (ViewParent)host;
		        do {
		        	ElipsAbsoluteLayout.LayoutParams lp = ((container instanceof View) && (((View)container).getLayoutParams() instanceof ElipsAbsoluteLayout.LayoutParams)) ? 
		        			(ElipsAbsoluteLayout.LayoutParams) ((View)container).getLayoutParams(): null;
		        	if (lp != null) {
		        		x += lp.x;
		        		y += lp.y;
		        	} else 
		        		break;
		        } while ((container = container.getParent()) != null);
	    	}
	        pos[0] = x;
	        pos[1] = y;
			return pos;
	    }
	    
	    /**
	     * Converts a MotionEvent to host-relative coordinates and forwards it once per event time.
	     * The view's own handling runs when the event is final or the engine did not consume it.
	     */
	    public static boolean manageTouchEvent(MotionEvent event, ElipsNativeTouchHandler host, boolean finalEvent, boolean isLastPositionOut) {
	    	boolean ret = false;
	    	// Actions the engine does not model bypass it and go straight to the view's own
	    	// handling.
	    	int action = convertAction(event.getAction());
	        if (action == -1) {
            	ret = host.callSuperTouch(event);
	        } else {
	    		double x, y;
	    		// Raw screen coordinates minus the summed layout offsets give the position
	    		// relative to the host.
	    		final double[] pos = ElipsPort.getRawParent(host);
	    		x = event.getRawX() - pos[0];
	    		y = event.getRawY() - pos[1];    		    		
	    		// Coordinates are truncated to int before the bounds test.
	    		boolean isInside = isInside((int)x, (int)y, host.getWidth(), host.getHeight());
	    		// An event already forwarded by another host is not sent again, but the
	    		// inside/outside state below is still updated.
	    		if (ElipsPort.eventTime != event.getEventTime()) {
		    		ret = handleTouchEvent(
		    				host.getTouchScreenUserData(),
		    				action,
		    				(int)x, (int)y, 
		    				isInside, 
		    				isLastPositionOut);
		    		ElipsPort.eventTime = event.getEventTime();
	    		}
	    		// Stored for the next event whether or not the engine was called.
	    		host.setIsLastPositionOut(getIsLastPositionOut(action, isInside, isLastPositionOut));
		    	// For a final event the result is true. Otherwise an unconsumed event is claimed
		    	// only when the host is not inside a list row, so list rows can still scroll.
		    	if (finalEvent || !ret) {
	            	host.callSuperTouch(event);
	            	ret = finalEvent ? true : 
	            		  manageParentInList(host.getParent());
		    	}
	        } 
        	return ret;
	    }

		/**
		 * Accuracy changes are not reported to the engine.
		 */
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) { }

	    
	    // Google Notification Service (C2DM)

	    
	    public void setGoogleId(String strValue)
	    {
	    	// Must be set before registerNotificationC2DM sends the registration.
	    	strGoogleId = strValue;
	    }

	    /**
	     * Asks the C2DM service to register. The broadcast PendingIntent identifies the
	     * application, and the sender comes from setGoogleId.
	     */
	    public void registerNotificationC2DM()
	    {
	    	Context context = elipsSurfaceView.getContext();
	    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    	registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); 
	    	registrationIntent.putExtra("sender", strGoogleId); 
	    	context.startService(registrationIntent);
	    }
	    
	    /**
	     * Asks the C2DM service to unregister; it uses the same kind of application-identifying
	     * PendingIntent and no sender.
	     */
	    public void unregisterNotificationC2DM()
	    {
	    	Context context = elipsSurfaceView.getContext();
	    	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    	unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    	context.startService(unregIntent);
	    }
	    
	    /**
	     * Replays a notification stored in an intent. It acts only when "NotificationDelayed" is
	     * true and sends the engine a count, the items, then a final call.
	     */
	    public void handleDelayedNotification(Intent intent)
	    {
	    	boolean bDelayedNotif;
	    	bDelayedNotif = intent.getBooleanExtra("NotificationDelayed", false);
	    	
	    	if (bDelayedNotif) {
	    		Bundle bundleExtra;
	    		int i = 0;
	    		bundleExtra = intent.getBundleExtra("bundle");
	    		// A missing bundle gives a count of 0, followed directly by the final callback.
	    		notificationReceivedCallbackInit((bundleExtra != null) ? bundleExtra.size() : 0);
	    		
	    		if (bundleExtra != null) {    			
	    			// Items are numbered in the bundle's key order from 0.
	    			for (String key : bundleExtra.keySet()) {
	    				String strValue;
	    				strValue = bundleExtra.getString(key);
						// Values that are null or not strings are sent as empty strings.
						notificationReceivedCallbackSetItem(i++, key, (strValue != null) ? strValue : "");
					}
	    		}    	
	    		notificationReceivedCallback();
	    	}
	    }
	    
    /**
     * Resumes sensors and notifies the engine only after a pause that counted as going to the
     * background; the flag for the code's own activity changes is cleared in every case.
     */
    public void activityResumed(Activity activity) {
        if (_backgrounded) {           	
        	applicationActivateCallback();
        	resumeAccelerometer();
        	resumeGyroscope();
        	_backgrounded = false;
        }
        _isDisplayingElipsActivity = false;
    }

    /**
     * Pauses caused by the code starting or finishing its own activities are ignored. Otherwise
     * sensors are paused and the engine is told it was deactivated.
     */
    public void activityPaused(Activity activity) {
    	if (!_isDisplayingElipsActivity) {
            _backgrounded = true;
            pauseGyroscope();
            pauseAccelerometer();
            applicationDeactivateCallback();
        }
    }

    /**
     * Fetched once from the root view's context and reused.
     */
    private SensorManager getSensorManager() {
        if (_mSensorManager == null) {
        	_mSensorManager = (SensorManager)elipsSurfaceView.getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        return _mSensorManager;
    }
    
    /**
     * Returns 1 when the listener is registered and 0 when the device has no accelerometer or
     * registration fails.
     */
    public int registerAccelerometer() {        
        _mAccelerometer = getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (_mAccelerometer == null) {
        	return 0;
        }
        // A set interval in milliseconds becomes microseconds, for example 20 ms becomes 20000.
        return getSensorManager().registerListener(this, _mAccelerometer, (_nAccelerometerInterval == -1) ? SensorManager.SENSOR_DELAY_NORMAL : _nAccelerometerInterval * 1000) ? 1 : 0;
    }

    /**
     * Clearing the sensor stops resumeAccelerometer from registering it again. Returns 0 when
     * nothing was registered.
     */
    public int unregisterAccelerometer() {
        if (_mSensorManager != null && _mAccelerometer != null) {
        	_mSensorManager.unregisterListener(this, _mAccelerometer);
        	_mAccelerometer = null;
            return 1;
        } else
        	return 0;
    }
    
    /**
     * Pausing keeps the sensor reference, so resumeAccelerometer can re-register with the same
     * interval.
     */
    private void pauseAccelerometer() {
        if (_mSensorManager != null && _mAccelerometer != null) {
        	_mSensorManager.unregisterListener(this, _mAccelerometer);
        } 
    }
    
    /**
     * Re-registers only a sensor that was registered and not unregistered.
     */
    private void resumeAccelerometer() {
        if (_mSensorManager != null && _mAccelerometer != null) {
        	_mSensorManager.registerListener(this, _mAccelerometer, (_nAccelerometerInterval == -1) ? SensorManager.SENSOR_DELAY_NORMAL : _nAccelerometerInterval * 1000);
        } 
    }
    

    /**
     * Ignores non-positive and unchanged values. A registered accelerometer is re-registered so
     * the new rate takes effect; otherwise it applies at the next registration.
     */
    public void setAccelerometerInterval(int ms) {
        if (_nAccelerometerInterval != ms && ms > 0) {

            _nAccelerometerInterval = ms;
            if (_mAccelerometer != null) {
                unregisterAccelerometer();
                registerAccelerometer();
            }
        } 
    }

    /**
     * Returns 1 when any accelerometer is listed, even if none is registered.
     */
    public int isAccelerometerSupported() {
        return getSensorManager().getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0 ? 1 : 0;
    }

    /**
     * Returns 0 without checking; the gyroscope counterpart does the same.
     */
    public int isAccelerometerDisabled() {
        return 0;
    }

    /**
     * Same contract as registerAccelerometer, for the default gyroscope.
     */
    public int registerGyroscope() {   	
        _mGyroscope = getSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (_mGyroscope == null) {
        	return 0;
        } 
  	    return getSensorManager().registerListener(this, _mGyroscope, (_nGyroscopeInterval == -1) ? SensorManager.SENSOR_DELAY_NORMAL : _nGyroscopeInterval * 1000) ? 1 : 0;        
    }

    /**
     * Clearing the sensor stops resumeGyroscope from registering it again. Returns 0 when nothing
     * was registered.
     */
    public int unregisterGyroscope() {
        if (_mSensorManager != null && _mGyroscope != null) {
        	_mSensorManager.unregisterListener(this, _mGyroscope);
        	_mGyroscope = null;
            return 1;
        } else 
        	return 0;
    }
    
    /**
     * Keeps the sensor reference for resumeGyroscope.
     */
    private void pauseGyroscope() {
        if (_mSensorManager != null && _mGyroscope != null) {
        	_mSensorManager.unregisterListener(this, _mGyroscope);
        } 
    }
    
    private void resumeGyroscope() {
        if (_mSensorManager != null && _mGyroscope != null) {
        	_mSensorManager.registerListener(this, _mGyroscope, (_nGyroscopeInterval == -1) ? SensorManager.SENSOR_DELAY_NORMAL : _nGyroscopeInterval * 1000);
        } 
    }
    
    /**
     * Same rules as setAccelerometerInterval.
     */
    public void setGyroscopeInterval(int ms) {
        if (_nGyroscopeInterval != ms && ms > 0) {
        	_nGyroscopeInterval = ms;
            if (_mGyroscope != null) {
                unregisterGyroscope();
                registerGyroscope();
                
            }
        } 
    }

    /**
     * Returns 1 when any gyroscope is listed.
     */
    public int isGyroscopeSupported() {
        return getSensorManager().getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0 ? 1 : 0;
    }

    public int isGyroscopeDisabled() {
        return 0;
    }

    /**
     * Called by the SensorManager for both registered sensors, which the switch tells apart by
     * sensor type.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    	switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Values are negated and divided by standard gravity, so a device lying face up at
                // rest reports about (0, 0, -1).
                accelerometerEventCallback(
                	-event.values[0] / SensorManager.GRAVITY_EARTH,
                	-event.values[1] / SensorManager.GRAVITY_EARTH,
                    -event.values[2] / SensorManager.GRAVITY_EARTH,
                    event.timestamp - referenceTime);
                break;
            case Sensor.TYPE_GYROSCOPE:
                // Gyroscope rates are passed on in radians per second without scaling.
                gyroscopeEventCallback(
                	event.values[0],
                	event.values[1],
                	event.values[2],
                    event.timestamp - referenceTime);
            	break;
    	}
    }
    
    /**
     * Native receivers for the sensor readings built in onSensorChanged.
     */
    private native void accelerometerEventCallback(double x, double y, double z, double timestamp);
    private native void gyroscopeEventCallback(double x, double y, double z, double timestamp);
    
    //------------------BEGIN ZOOM ----------------------------------------//
    
    
    public Object createZoomableImage(int pixels) {
    	// The zoomable image carries the native pixel handle, like the other widgets; its
    	// visibility is left at the default.
    	ElipsZoomableImage zimage = new ElipsZoomableImage(elipsSurfaceView.getContext());
    	zimage.setElipsNativeData(pixels);
    	return zimage;
    }
    
    /**
     * The image source is passed as given, without getFullPath mapping.
     */
    public void zoomImageSetSource(ElipsZoomableImage zimg, final String _source) {
    	zimg.setImageSource(_source);
    }
    
    /**
     * Zoom factors are narrowed from double to float.
     */
    public void zoomImageSetZoom(ElipsZoomableImage zimg, final double _zfactor) {
    	zimg.setZoomFactor((float)_zfactor);
    }
    
    public void zoomImageSetMinZoom(ElipsZoomableImage zimg, final double _zfactor) {
    	zimg.setMinZoomFactor((float)_zfactor);
    }

    public void zoomImageSetMaxZoom(ElipsZoomableImage zimg, final double _zfactor) {
    	zimg.setMaxZoomFactor((float)_zfactor);
    }

    /**
     * The position value is passed unchanged to the image.
     */
    public void zoomImageSetPosition(ElipsZoomableImage zimg, final int _fpos) {
    	zimg.setFixPosition(_fpos);
    }
    
    
  //------------------END ZOOM ----------------------------------------//
    
    // in app purchase 
	class ElipsPortPaymentsObserver extends OPPaymentsObserver {
		protected static final String TAG = "OPPaymentsObserver";
		
		/**
		 * Looked up on the current activity for each purchase intent; null when the activity has
		 * no such method.
		 */
		protected Method startIntentSender;
		/**
		 * One array reused for every reflective call; onPurchaseIntentAvailable fills all five
		 * slots before each invoke.
		 */
		protected Object[] startIntentSenderArgs = new Object[5];

		
		/*
		 * Called with the result of a restoreTransactions request; only
		 * errors are reported to the application here.
		 */
		@Override
		public void onRestoreTransactionsResponse(OPPaymentsConstants.MarketResponseCode responseCode) {
			// A successful restore is not reported here.
			if (responseCode != OPPaymentsConstants.MarketResponseCode.RESULT_OK) {
				inappPaymentsErrorCallback(inappErrorCodeToASErrorCode(responseCode), responseCode.name());
			}
		}

		/*
		 * Called with the result of the billing support check.
		 */
		@Override
		public void onBillingSupported(boolean supported) {
			// Reports support as 1 or 0.
			inappPaymentsEnabledCallback(supported ? 1 : 0);
		}
		
		/**
		 * Called with the result of a purchase request. A user cancellation is
		 * reported as an update with empty orders.
		 */
		@Override
		public void onRequestPurchaseResponse(OPPaymentsConstants.MarketResponseCode responseCode) {
			// A successful purchase response reports nothing here.
			if (responseCode != OPPaymentsConstants.MarketResponseCode.RESULT_OK) {
				if (responseCode == OPPaymentsConstants.MarketResponseCode.RESULT_USER_CANCELED) {
					// A cancellation is reported as a dictionary with one key, "orders", whose
					// value item is created and left without content.
					int resultItem = inappPaymentsCreateComplexItem();
					inappPaymentsComplexItemSetDictionary(resultItem, 1);
					inappPaymentsComplexItemSetKeyAtIndex(resultItem, 0, "orders");
					// The orders item is linked into the result at index 0 before the update is
					// sent.
					int ordersItem = inappPaymentsCreateComplexItem();
					inappPaymentsComplexItemSetMultipleValueAtIndex(resultItem, 0, ordersItem);
					inappPaymentsUpdatedCallback(resultItem);
				} else {
					inappPaymentsErrorCallback(inappErrorCodeToASErrorCode(responseCode), responseCode.name());
				}
			}
		}

		/*
		 * Called when a purchase state changed.
		 */
		@SuppressWarnings("boxing")
		@Override
		public void onPurchaseStateChange(String signedData, String signature) {
			// Ignores a null signedData.
			if (signedData == null) {
				return;
			}
			// Zero means no item was created, so finally frees only a root that exists.
			int resultItem = 0;
			try {
				JSONObject jObject = new JSONObject(signedData);
				JSONArray orders = jObject.getJSONArray("orders");
				resultItem = inappPaymentsCreateComplexItem();
				// Builds a three-entry dictionary: "signed_data" and "signature" as strings, and
				// "orders" as the parsed JSON array.
				inappPaymentsComplexItemSetDictionary(resultItem, 3);
				inappPaymentsComplexItemSetKeyAtIndex(resultItem, 0, "signed_data");
				// signedData is a String here, so it is stored as a string item, not parsed.
				int signedDataItem = buildComplexItemWithJsonObject(signedData);
				inappPaymentsComplexItemSetMultipleValueAtIndex(resultItem, 0, signedDataItem);
				inappPaymentsComplexItemSetKeyAtIndex(resultItem, 1, "signature");
				int signatureItem = buildComplexItemWithJsonObject(signature);
				inappPaymentsComplexItemSetMultipleValueAtIndex(resultItem, 1, signatureItem);
				inappPaymentsComplexItemSetKeyAtIndex(resultItem, 2, "orders");
				// The parsed orders array becomes a nested array item, recursively.
				int ordersItem = buildComplexItemWithJsonObject(orders);
				inappPaymentsComplexItemSetMultipleValueAtIndex(resultItem, 2, ordersItem);
				inappPaymentsUpdatedCallback(resultItem);
			} catch (JSONException e) {
				// Malformed JSON, or a missing "orders" array, is reported with error code -1 and
				// the parser's message.
				inappPaymentsErrorCallback(-1, e.getMessage());
			} finally {
				// The root item is freed after the callback, whether the update succeeded or
				// failed.
				if (resultItem != 0) {
					inappPaymentsFreeComplexItem(resultItem);
				}
			}
		}

		@Override
		public void onPurchaseIntentAvailable(PendingIntent intent) {
			// Starts the purchase flow from a PendingIntent on the current activity.
			final Intent fillIn = new Intent();
			Activity act;
			if (ElipsScreenStackManager.isScreenStack)
					act = ElipsScreenStackManager.currentActivity;
			else
					act = (Activity) elipsSurfaceView.getContext();		
				
			try {
				// Looks up Activity.startIntentSender by reflection; if it is absent or not
				// accessible, the code falls back to sending the PendingIntent directly.
				startIntentSender = act.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
			} catch (SecurityException e) {
				startIntentSender = null;
			} catch (NoSuchMethodException e) {
				startIntentSender = null;
			}

			// The call passes the intent sender, an empty fill-in intent and three zero flag
			// values.
			if (startIntentSender != null) {
				try {
					startIntentSenderArgs[0] = intent.getIntentSender();
					startIntentSenderArgs[1] = fillIn;
					startIntentSenderArgs[2] = Integer.valueOf(0);
					startIntentSenderArgs[3] = Integer.valueOf(0);
					startIntentSenderArgs[4] = Integer.valueOf(0);
					startIntentSender.invoke(act, startIntentSenderArgs);
				} catch (Exception e) {
					inappPaymentsErrorCallback(-1, "Error starting Market Activity");
				}
			} else {
				// The fallback sends the PendingIntent with the activity as context; a cancelled
				// intent is reported as error -1.
				try {
					intent.send(act, 0, fillIn);
				} catch (PendingIntent.CanceledException e) {
					inappPaymentsErrorCallback(-1, "Error starting Market Activity");
				}
			}
		}
	}
	
	/**
	 * Must be called before any inapp method.
	 */
	public static void setOPPaymentsServiceCreator(IOPPaymentsServiceCreator paymentsServiceCreator) {
		ElipsPort.paymentsServiceCreator = paymentsServiceCreator;
	}
	
	/**
	 * Creates the service on first use and gives it the root view's context; later calls reuse it.
	 */
	private IOPPaymentsService getPaymentsService() {
		if (paymentsService == null) {
			paymentsService = paymentsServiceCreator.createPaymentsService();
			paymentsService.setContext(elipsSurfaceView.getContext());
		}
		return paymentsService;
	}
	
	/**
	 * Created on first use, so handleDelayedPaymentStateChanged can use it before any other
	 * payment call.
	 */
	public OPPaymentsObserver getPaymentsObserver() {
		if (paymentsObserver == null) {
			paymentsObserver = new ElipsPortPaymentsObserver();
		}
		return paymentsObserver;
	}
	
    /**
     * Does nothing if the service was never created.
     */
    public void unbindPaymentsService() {
    	if (paymentsService != null) {
    		paymentsService.unbind();
    	}
    }
	
	/**
	 * The result arrives later through onBillingSupported.
	 */
	public void inappPaymentsIsEnabled() {
		getPaymentsService().checkPaymentsServiceSupported();
	}
	
	public void inappPaymentsPurchase(String productId, String developerPayload) {
		getPaymentsService().purchase(productId, developerPayload);
	}
	
	public void inappPaymentsFinishTransactions(String[] purchaseIds) {		
		getPaymentsService().finishTransactions(purchaseIds);
	}
	
	public void inappPaymentsRestoreTransactions() {
		getPaymentsService().restoreTransactions();
	}
	
	/**
	 * Replays a purchase state change stored in an intent, only when its delayed flag is true.
	 */
	public void handleDelayedPaymentStateChanged(Intent intent) {
    	 boolean delayed = intent.getBooleanExtra(OPPaymentsConstants.INAPPPAYMENTS_UPDATED_DELAYED, false);
    	 // A missing signed data extra gives null, which onPurchaseStateChange ignores.
    	 if (delayed) {
    		String signature  = intent.getStringExtra("inapp_signature"); 
    		 String signedData = intent.getStringExtra("inapp_signed_data");
    		 getPaymentsObserver().onPurchaseStateChange(signedData, signature);
    	 }
	}
	
	/**
	 * Maps service result codes to engine error codes 2 to 6; any other code gives -1.
	 */
	private int inappErrorCodeToASErrorCode(OPPaymentsConstants.MarketResponseCode errorCode) {
		switch (errorCode) {
		case RESULT_SERVICE_UNAVAILABLE:
			return 2;
		case RESULT_BILLING_UNAVAILABLE:
			return 3;
		case RESULT_ITEM_UNAVAILABLE:
			return 4;
		case RESULT_DEVELOPER_ERROR:
			return 5;
		case RESULT_ERROR:
			return 6;
		// Codes without a mapping, including RESULT_OK and RESULT_USER_CANCELED, give -1.
		default:
			return -1;
		}
	}
	
	@SuppressWarnings("boxing")
	private int buildComplexItemWithJsonObject(Object json) {
		// Each call creates a new item, and child handles are linked into their parent, so freeing
		// the root is left to the caller.
		int result = inappPaymentsCreateComplexItem();
		// null is stored as the integer 0.
		if (json == null) {
			inappPaymentsComplexItemSetIntValue(result, 0);
		} else if (json instanceof Integer) {
			Integer value = (Integer)json;
			inappPaymentsComplexItemSetIntValue(result, value.intValue());
		} else if (json instanceof Double) {
			Double value = (Double)json;
			inappPaymentsComplexItemSetDoubleValue(result, value.doubleValue());
		} else if (json instanceof Long) {
			Long value = (Long) json;
			// Long values are narrowed to int, so 4294967297 becomes 1.
			inappPaymentsComplexItemSetLongValue(result, value.intValue());
		} else if (json instanceof Boolean) {
			Boolean value = (Boolean)json;
			inappPaymentsComplexItemSetBooleanValue(result, value.booleanValue() ? 1 : 0);
		} else if (json instanceof String) {
			String value = (String)json;
			inappPaymentsComplexItemSetStringValue(result, value);
		} else if (json instanceof JSONArray) {
			// Array elements are built in order and stored at the same index.
			JSONArray jArray = (JSONArray)json;
			inappPaymentsComplexItemSetArray(result, jArray.length());
			for (int i = 0; i<jArray.length(); i++) {
				int subItem = buildComplexItemWithJsonObject(jArray.opt(i));
				inappPaymentsComplexItemSetMultipleValueAtIndex(result, i, subItem);
			}
		} else if (json instanceof JSONObject) {
			JSONObject jObject = (JSONObject)json;
			inappPaymentsComplexItemSetDictionary(result, jObject.length());
			Iterator<String> keys = jObject.keys();
			// Keys are stored in iterator order. The length bound keeps indexes inside the size
			// given to SetDictionary.
			for (int i = 0; keys.hasNext() && i < jObject.length(); i++) {
				String key = keys.next();
				inappPaymentsComplexItemSetKeyAtIndex(result, i, key);
				int subItem = buildComplexItemWithJsonObject(jObject.opt(key));
				inappPaymentsComplexItemSetMultipleValueAtIndex(result, i, subItem);
			}
		} else { // unknown object, set it to default value - zero
			// Any other type, including JSONObject.NULL, is stored as the integer 0.
			inappPaymentsComplexItemSetIntValue(result, 0);
		}
		return result;
	}
	
	/**
	 * Native handles for the payment item tree; the create and set calls build it, and
	 * inappPaymentsFreeComplexItem releases a root.
	 */
	private native int inappPaymentsCreateComplexItem();
	private native void inappPaymentsComplexItemSetBooleanValue(int items, int newValue);
	private native void inappPaymentsComplexItemSetIntValue(int items, int newValue);
	private native void inappPaymentsComplexItemSetLongValue(int items, int newValue);
	private native void inappPaymentsComplexItemSetDoubleValue(int items, double newValue);
	private native void inappPaymentsComplexItemSetStringValue(int items, String newValue);
	private native void inappPaymentsComplexItemSetDictionary(int items, int dictLength);
	private native void inappPaymentsComplexItemSetArray(int items, int arrayLength);
	private native void inappPaymentsComplexItemSetDateValue(int items, Date newValue);
	private native void inappPaymentsComplexItemSetKeyAtIndex(int items, int index, String key);
	private native void inappPaymentsComplexItemSetMultipleValueAtIndex(int items, int index, int nativeProperties);
	/**
	 * Called only on roots by onPurchaseStateChange, after the update callback.
	 */
	private native int inappPaymentsFreeComplexItem(int properties);
	private native void inappPaymentsEnabledCallback(int supported);
	/**
	 * Engine callbacks for payment errors and updates, carrying error codes or item handles built
	 * above.
	 */
	private native void inappPaymentsErrorCallback(int errorCode, String errorDescription);
	private native void inappPaymentsUpdatedCallback(int properties);
	
	/*=======================File access permission management=======================*/
	public static native void allowFileAccessForReading(String url);
	public static native void allowDirAccessForReading(String url);
	public static native void allowRecursiveDirAccessForReading(String url, String extensions);
	public static native void allowFileAccessForWriting(String url);
	public static native void allowDirAccessForWriting(String url);
	/**
	 * Withdraws a grant made by one of the allow calls; loadSoundFile's grant is revoked through
	 * unloadSoundFile, and videoFile's through playVideoEnded.
	 */
	public static native void revokeFileAccess(String url);
		
}
