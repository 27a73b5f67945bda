/*
 * Plays the C2DM push service by broadcasting registration and message intents to the app and
 * checks the callbacks the engine receives. Registering and unregistering start a service whose
 * intent carries the sender and the app's PendingIntent. A message is passed as an item count, one
 * item per extra, then a final call; when the engine is not running, the app is launched and the
 * message follows the engine's create().
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.misatec.ElipsPort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application application;
    private ElipsPort port;

    @Before
    public void setUp() throws Exception {
        application = StartedApp.start().get().getApplication();
        port = ElipsPort.getInstance();
    }

    /** Plays the push service: a broadcast to this app. */
    private void push(Intent intent) {
        // The category carries the app's package, and the broadcast is sent to this app under it.
        application.sendBroadcast(intent.addCategory("com.almevel.HKBS"));
        StartedApp.idle();
    }

    @Test
    public void registrationResultsReachTheEngine() {
        // The sender id set here is copied into the REGISTER intent's "sender" extra.
        port.setGoogleId("sender@example.com");
        port.registerNotificationC2DM();
        Intent register = shadowOf(application).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender@example.com", register.getStringExtra("sender"));
        assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
        // A registration_id extra reports success; an error extra reports the error text.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "id-42"));
        assertTrue(Engine.calls.contains("notificationRegistrationSuccessCallback(id-42)"));
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(Engine.calls.contains("notificationRegistrationErrorCallback(SERVICE_NOT_AVAILABLE)"));

        port.unregisterNotificationC2DM();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(application).getNextStartedService().getAction());
        // An "unregistered" extra naming the package reports the unregistration.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.almevel.HKBS"));
        assertTrue(Engine.calls.contains("notificationUnregisterCallback()"));
    }

    @Test
    public void messageReachesTheEngineRunningOrDelayed() throws Exception {
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Read today's verse"));
        // One extra gives a count of 1, then item 0 as key and value, then the closing call, in
        // that order.
        assertEquals("notificationReceivedCallbackInit(1)", Engine.calls.get(0));
        assertEquals("notificationReceivedCallbackSetItem(0, message, Read today's verse)", Engine.calls.get(1));
        assertEquals("notificationReceivedCallback()", Engine.calls.get(2));

        // After the reset nothing reaches the engine at once; the message waits for the launched
        // activity.
        Engine.reset();
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "later"));
        assertTrue(Engine.calls.isEmpty());
        Intent launch = shadowOf(application).getNextStartedActivity();
        Robolectric.buildActivity(Elips.class, launch).setup();
        StartedApp.idle();
        int created = Engine.calls.indexOf("create()");
        assertTrue(created >= 0);
        // The item is set only after create(), so the engine exists before it receives the
        // message.
        assertTrue(Engine.calls.indexOf("notificationReceivedCallbackSetItem(0, message, later)") > created);
        assertTrue(Engine.calls.contains("notificationReceivedCallback()"));
    }
}
