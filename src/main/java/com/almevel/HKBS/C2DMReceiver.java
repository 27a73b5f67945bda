package com.almevel.HKBS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misatec.ElipsPort;

/**
 * Receives the push service's answers: the registration result reaches the engine, and so does
 * each message, through Elips when the engine is not running.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ElipsPort port = ElipsPort.getInstance();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			if (port == null)
				return;
			if (intent.getStringExtra("error") != null)
				port.notificationRegistrationErrorCallback(intent.getStringExtra("error"));
			else if (intent.getStringExtra("unregistered") != null)
				port.notificationUnregisterCallback();
			else if (intent.getStringExtra("registration_id") != null)
				port.notificationRegistrationSuccessCallback(intent.getStringExtra("registration_id"));
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			Intent message = (port == null) ? new Intent(context, Elips.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : new Intent();
			message.putExtra("NotificationDelayed", true);
			message.putExtra("bundle", intent.getExtras());
			if (port == null)
				context.startActivity(message);
			else
				port.handleDelayedNotification(message);
		}
	}
}
