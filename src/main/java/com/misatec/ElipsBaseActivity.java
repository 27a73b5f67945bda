package com.misatec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.misatec.nativeproxy.IActivityResultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Base of every activity that shows an engine surface: it hands results, keys, the options menu,
 * low memory and its resume and pause to the engine, and follows the engine's rotation and full
 * screen settings.
 */
public class ElipsBaseActivity extends Activity {

	/** The engine surface that this activity shows. */
	public ElipsLayout child;

	private HashMap<Integer, IActivityResultHandler> activityResultHandlers = new HashMap<Integer, IActivityResultHandler>();

	public void registerHandlerForActivityResult(int requestCode, IActivityResultHandler handler) {
		activityResultHandlers.put(requestCode, handler);
	}

	public void unregisterHandlerForActivityResult(int requestCode) {
		activityResultHandlers.remove(requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ElipsPort.rotation);
		if (ElipsPort.isFullScreen)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ElipsScreenStackManager.isScreenStack) {
			// Going back to a screen finishes, in turn, each screen above it.
			if (ElipsScreenStackManager.goBackUntilIndex >= 0) {
				if (getScreenIndex() > ElipsScreenStackManager.goBackUntilIndex) {
					finish();
					return;
				}
				ElipsScreenStackManager.goBackUntilIndex = -1;
			}
			ElipsScreenStackManager.currentActivity = this;
		}
		if (ElipsPort.getInstance() != null) {
			ElipsPort.getInstance().activityResumed(this);
			if (ElipsScreenStackManager.isScreenStack && getScreenIndex() >= 0)
				ElipsPort.getInstance().screenStackEnterScreenView(getScreenIndex());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ElipsPort.getInstance() != null) {
			if (ElipsScreenStackManager.isScreenStack && getScreenIndex() >= 0)
				ElipsPort.getInstance().screenStackExitScreenView(getScreenIndex());
			ElipsPort.getInstance().activityPaused(this);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (ElipsPort.getInstance() != null)
			ElipsPort.getInstance().memoryFull();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return sendKeyEvent(event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return sendKeyEvent(event) || super.onKeyUp(keyCode, event);
	}

	private boolean sendKeyEvent(KeyEvent event) {
		if (ElipsPort.getInstance() == null)
			return false;
		ElipsPort.getInstance().dispatchKeyEvent(event.getKeyCode(), event.getAction(), event.isAltPressed() ? 1 : 0);
		// The menu key goes on to the window, which opens the options menu.
		return event.getKeyCode() != KeyEvent.KEYCODE_MENU;
	}

	/** The index of this activity's screen in the screen stack. */
	protected int getScreenIndex() {
		return ElipsScreenStackManager.activityList.indexOf(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (ElipsPort.getInstance() == null)
			return false;
		ElipsPort.applicationMenuLabelArray = null;
		ElipsPort.applicationMenuIconArray = null;
		if (ElipsScreenStackManager.isScreenStack)
			ElipsPort.getInstance().screenStackGetMenu(getScreenIndex());
		else
			ElipsPort.getInstance().applicationGetMenu();
		menu.clear();
		String[] labels = ElipsPort.applicationMenuLabelArray;
		String[] icons = ElipsPort.applicationMenuIconArray;
		if (labels == null)
			return false;
		for (int i = 0; i < labels.length; i++) {
			MenuItem item = menu.add(Menu.NONE, i, i, labels[i]);
			if (icons != null && i < icons.length && icons[i] != null)
				item.setIcon(new BitmapDrawable(getResources(), ElipsPort.workingDir + icons[i]));
		}
		return labels.length > 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (ElipsScreenStackManager.isScreenStack)
			ElipsPort.getInstance().screenStackCallMenuItem(getScreenIndex(), item.getItemId());
		else
			ElipsPort.getInstance().applicationCallMenuItem(item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		IActivityResultHandler handler = activityResultHandlers.get(requestCode);
		if (handler != null) {
			handler.handleActivityResult(requestCode, resultCode, data);
		} else if (requestCode == ElipsPort.PLAY_VIDEO_ENDED) {
			ElipsPort.getInstance().playVideoEnded();
		} else if (requestCode == ElipsPort.GET_IMAGE_FROM_GALLERY_ENDED || requestCode == ElipsPort.GET_IMAGE_FROM_CAMERA_ENDED) {
			if (resultCode == RESULT_OK && storeImage(requestCode, data))
				ElipsPort.getInstance().storeImageDoneCallback();
			else
				ElipsPort.getInstance().storeImageAbortedCallback();
		}
	}

	/**
	 * Copies the picked image (the gallery's content, or the camera's file named by
	 * storeImageFromCamera) to ElipsPort's storeImagePath.
	 */
	private boolean storeImage(int requestCode, Intent data) {
		try {
			InputStream in;
			if (requestCode == ElipsPort.GET_IMAGE_FROM_GALLERY_ENDED)
				in = getContentResolver().openInputStream(data.getData());
			else
				in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "elipstmp"));
			File file = new File(ElipsPort.getInstance().storeImagePath);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
