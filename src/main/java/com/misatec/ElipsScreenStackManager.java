/*
 * Static registry of live ElipsBaseActivity instances, together with the current activity and a
 * flag for screen-stack mode. addScreenViewActivity and removeScreenViewActivity maintain
 * activityList. setRotation and setFullscreen then apply ElipsPort.rotation and
 * ElipsPort.isFullScreen to every registered activity, so those ElipsPort fields must be set
 * before either call.
 */
package com.misatec;

import android.view.WindowManager;

import java.util.LinkedList;
import java.util.ListIterator;

public class ElipsScreenStackManager {
    
    
    
    /**
      This <code>int</code> constant is used to say that there is no specific
      index.
    **/
    public static final int NO_INDEX = -2;
    
    public static int goBackUntilIndex = -1;
    /** Current activity which runs the current widget. **/
    public static ElipsBaseActivity currentActivity;
    /** true if a stack of view is displayed **/
    public static boolean  isScreenStack;
    /**
     * A LinkedList accepts duplicates, so adding an activity twice lists it twice, and remove
     * drops only its first occurrence.
     */
    public static LinkedList<ElipsBaseActivity> activityList = new LinkedList<ElipsBaseActivity>();
    
    
    public static void addScreenViewActivity(ElipsBaseActivity target) {
        activityList.add(target);
    }
    
    public static void removeScreenViewActivity(ElipsBaseActivity target) {
        // Removing an activity that is not listed leaves the list unchanged.
        activityList.remove(target);
    }
    
    public static void setRotation(int rotation) {
        ListIterator<ElipsBaseActivity> it = activityList.listIterator();
        
        while (it.hasNext()) {
            ElipsBaseActivity activity = it.next();
            activity.setRequestedOrientation(ElipsPort.rotation);
        }
    }
    
    public static void setFullscreen(boolean fullscreen) {
        ListIterator<ElipsBaseActivity> it = activityList.listIterator();
        
        while (it.hasNext()) {
            if (!ElipsPort.isFullScreen) {
                ElipsBaseActivity target = it.next();
                // Clears only the fullscreen bit, because the mask limits the change to
                // FLAG_FULLSCREEN.
                target.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                ElipsBaseActivity target = it.next();
                target.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }
}
