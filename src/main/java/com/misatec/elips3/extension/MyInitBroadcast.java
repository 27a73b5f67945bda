/*
 * Restores the daily alarm after any broadcast that carries an action. When alarm.log exists, it
 * cancels any registered MyBroadcast alarm, reads the saved millisecond start time and schedules a
 * daily repeating wakeup alarm from it; without the file it does nothing.
 */
package com.misatec.elips3.extension;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;

public class MyInitBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		if((pIntent != null) && (pIntent.getAction() != null)){
			System.out.println("myInitBroadcast:onReceive");
			File file = pContext.getFileStreamPath("alarm.log");
			if (file.exists()) {
				Intent oIntent = new Intent(pContext, MyBroadcast.class);
				// FLAG_NO_CREATE only looks up a matching PendingIntent; non-null means setAlarm
				// or an earlier restore left one in place.
				PendingIntent vPIntent = PendingIntent.getBroadcast(pContext, 0,
						oIntent, PendingIntent.FLAG_NO_CREATE);
				AlarmManager am = (AlarmManager) pContext
						.getSystemService(Context.ALARM_SERVICE);
				if (vPIntent != null) {
					System.out.println("myInitBroadcast:CancelCurrentTimer");
					PendingIntent oPendingIntent = PendingIntent.getBroadcast(
							pContext, 0, oIntent, 0);
					am.cancel(oPendingIntent);
					// Cancelling the token too lets the getBroadcast below create a fresh
					// PendingIntent.
					oPendingIntent.cancel();
				}
				Intent vIntent = new Intent(pContext, MyBroadcast.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						pContext, 0, vIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					FileInputStream fs = pContext.openFileInput("alarm.log");
					// Reads the whole file at once; it holds only the decimal millisecond string
					// written by setAlarm. An empty file reads nothing and goes to the catch.
					byte b[] = new byte[fs.available()];
					while (fs.read(b) > 0) {
					}
					String str = new String(b);
					fs.close();
					System.out.println("myInitBroadcast:restore..." + str);
					// trim drops surrounding whitespace, e.g. "1000\n" parses as 1000; a
					// non-numeric string throws into the catch and no alarm is set.
					long saveVal = Long.parseLong(str.trim());
					// The saved value is the start time first given to setAlarm, so the daily
					// cycle keeps its original phase.
					am.setRepeating(AlarmManager.RTC_WAKEUP, saveVal,
							AlarmManager.INTERVAL_DAY, pendingIntent);
				} catch (Exception e) {
					System.out.println("myInitBroadcast:ReadError");
				}
			} else {
				System.out.println("myInitBroadcast:noTimerFile");
			}
		}
	}
}
