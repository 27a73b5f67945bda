/*
 * Drives Android services for the alarm extension. setAlarm registers a daily RTC_WAKEUP alarm to
 * MyBroadcast and saves its start time to alarm.log, offAlarm cancels it and deletes the file, and
 * isScheduled checks whether the PendingIntent still exists. All three build the same Intent with
 * request code 0, so they share one alarm.
 */
package com.misatec.elips3.extension;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import com.misatec.ElipsUtils;

import java.io.FileOutputStream;
import java.util.Calendar;

public class MyNative {

	public Boolean isScheduled() {
		Context vContext = ElipsUtils.getContext();
		Intent vIntent = new Intent(vContext, MyBroadcast.class);
		// FLAG_NO_CREATE returns null instead of creating one, so this stays true from setAlarm
		// until offAlarm cancels the PendingIntent.
		PendingIntent vPIntent = PendingIntent.getBroadcast(vContext, 0, vIntent, PendingIntent.FLAG_NO_CREATE);
		return (vPIntent != null);
	}

	public void setClipboard(String str) {
	    ClipboardManager cb = (ClipboardManager) ElipsUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
	    cb.setText(str);
	}
	
	public void setAlarm(int repeatIndex, String remindText, Calendar cal){
		Context vContext = ElipsUtils.getContext();
		Intent vIntent = new Intent(vContext, MyBroadcast.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(vContext, 0, vIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = 	(AlarmManager)vContext.getSystemService(Context.ALARM_SERVICE);
	    // Only cal is used: the interval is fixed at one day, and repeatIndex and remindText do
	    // not affect the alarm.
	    am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,pendingIntent); 
	    /*Save Setting*/
	    Long saveVal = cal.getTimeInMillis();
	    String saveStr = saveVal.toString();
	    System.out.println("setAlarm:Save..."+saveStr);
	    try {
			// MODE_PRIVATE overwrites the file, so it holds just the latest decimal start time
			// that MyInitBroadcast parses.
			FileOutputStream fos = vContext.openFileOutput("alarm.log", Context.MODE_PRIVATE);
			fos.write(saveStr.getBytes());
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// A failed write leaves the alarm set but nothing for MyInitBroadcast to restore.
			System.out.println("setAlarm:Write Error");
		}
	    System.out.println("Success");
	}
	
	public void offAlarm(){
		Context vContext = ElipsUtils.getContext();
		AlarmManager am = (AlarmManager)vContext.getSystemService(Context.ALARM_SERVICE);
		Intent vIntent = new Intent(vContext, MyBroadcast.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(vContext, 0, vIntent, 0);
	    am.cancel(pendingIntent);
	    pendingIntent.cancel();
	    vContext.deleteFile("alarm.log");
	}
}
