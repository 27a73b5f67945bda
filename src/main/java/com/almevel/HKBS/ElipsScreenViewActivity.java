package com.almevel.HKBS;

import android.os.Bundle;
import android.view.ViewGroup;

import com.misatec.ElipsBaseActivity;
import com.misatec.ElipsLayout;
import com.misatec.ElipsPort;
import com.misatec.ElipsScreenStackManager;

/**
 * One further screen of the engine's screen stack: it shows the screen's surface as its main
 * surface and joins the stack until it is left.
 */
public class ElipsScreenViewActivity extends ElipsBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int screenIndex = getIntent().getIntExtra("screenIndex", 0);
		child = (ElipsLayout) ElipsPort.getInstance().screenStackGetScreenView(screenIndex);
		child.isMainLayout = true;
		child.screenIndex = screenIndex;
		if (child.getParent() != null)
			((ViewGroup) child.getParent()).removeView(child);
		setContentView(child);
		ElipsScreenStackManager.currentActivity = this;
		ElipsScreenStackManager.addScreenViewActivity(this);
		ElipsPort.getInstance().screenStackAdd(screenIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		int screenIndex = getScreenIndex();
		ElipsScreenStackManager.removeScreenViewActivity(this);
		ElipsPort.getInstance().screenStackRemove(screenIndex);
	}
}
