package com.misatec;

import android.content.Context;

public class ElipsUtils {

  /** To obtain the current context regardless of the mode**/
  public static Context getContext(){
    // In screen stack mode the context is the current activity, otherwise it comes from the shared
    // surface view.
    return ElipsScreenStackManager.isScreenStack ? ElipsScreenStackManager.currentActivity : ElipsPort.elipsSurfaceView.getContext();
  }
}
