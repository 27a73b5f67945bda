/*
 * Runs when the daily alarm fires and posts a notification whose tap opens the Elips activity.
 */
package com.misatec.elips3.extension;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.almevel.HKBS.Elips;
import com.almevel.HKBS.R;

public class MyBroadcast extends BroadcastReceiver{
	@Override
	public void onReceive(Context vContext, Intent vIntent) {
		System.out.println("myBroadcast:onReceive");
		NotificationManager nm = (NotificationManager) vContext.getSystemService(Context.NOTIFICATION_SERVICE);
	    // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this intent and request code 0
	    // on every fire.
	    PendingIntent contentIntent = PendingIntent.getActivity(vContext, 0, new Intent(vContext, Elips.class),
	            PendingIntent.FLAG_UPDATE_CURRENT);
	    Notification notif = new Notification(R.drawable.icon, "「全年好日曆」提醒：請細讀今天金句", System.currentTimeMillis());
	    notif.setLatestEventInfo(vContext, "全年好日曆", "提醒：請細讀今天金句", contentIntent);
	    // AUTO_CANCEL removes the notification once it is tapped.
	    notif.flags |= Notification.FLAG_AUTO_CANCEL;
	    // The fixed id 1 makes each new reminder replace the previous one rather than stack.
	    nm.notify(1, notif);
	    System.out.println("myBroadcast:Complete");
	}
}
