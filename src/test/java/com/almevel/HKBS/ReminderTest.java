/*
 * Checks the daily reminder extension under Robolectric. Scheduling through MyAlarm must leave one
 * repeating wake-up alarm and an alarm.log file holding its trigger time. The MyBroadcast receiver
 * must post the reminder notification, and MyInitBroadcast must read alarm.log at boot and set the
 * alarm again. Each test starts from StartedApp.start(), builds the MyAlarm instance reflectively,
 * and reads the system AlarmManager, whose Robolectric shadow lists what was scheduled. The boot
 * test writes alarm.log itself in the application's private file area, under the same name the
 * schedule test reads back.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.misatec.elips3.extension.ASContext;
import com.misatec.elips3.extension.ASObject;
import com.misatec.elips3.extension.MyAlarm;
import com.misatec.elips3.extension.MyBroadcast;
import com.misatec.elips3.extension.MyInitBroadcast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Trigger time in epoch milliseconds; the tests compare it with the scheduled alarm's trigger
     * and with the text stored in alarm.log.
     */
    private static final long NINE_AM = 1798794000000L;

    private Application application;
    private MyAlarm alarm;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // StartedApp.start() resets Engine and sets up Elips, so each test gets the application of
        // a freshly started activity.
        application = StartedApp.start().get().getApplication();
        // The engine makes the extension as it loads it; MyAlarmImpl is package-private.
        Constructor<?> make = Class.forName("com.misatec.elips3.extension.MyAlarmImpl").getDeclaredConstructor();
        // Without setAccessible, newInstance on a class that is not public throws
        // IllegalAccessException from this package.
        make.setAccessible(true);
        alarm = (MyAlarm) make.newInstance();
        // Kept so shadowOf(alarms) can list the alarms the extension set through the same service.
        alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Wraps the millisecond time as a double property named time on an ASObject fire date and
     * passes it to setSchedule; the other context and object arguments are empty.
     */
    private void schedule(long time) {
        ASObject fireDate = new ASObject();
        Engine.setProperty(fireDate, "time", (double) time);
        alarm.setSchedule(new ASContext(), new ASObject(), fireDate, 1, "reminder", new ASObject(), new ASObject(), new ASObject());
    }

    /**
     * Reads all of alarm.log from the app's files directory as text; the schedule test expects it
     * to be only the decimal trigger time.
     */
    private String alarmLog() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(application.getFileStreamPath("alarm.log").toPath()));
    }

    @Test
    public void dailyAlarmIsSetReplacedAndCleared() throws Exception {
        // Before any schedule isScheduled must report false, so state left by an earlier test
        // would show up here.
        assertFalse(alarm.isScheduled(new ASContext(), new ASObject()));
        schedule(NINE_AM);
        // A second schedule must replace the first: the checks below expect one alarm only, at
        // NINE_AM + 3600000, an hour after the first time.
        schedule(NINE_AM + 3600000);
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());
        assertEquals(NINE_AM + 3600000, set.get(0).getTriggerAtMs());
        // Repeating every INTERVAL_DAY makes the alarm daily, and the pending intent must target
        // MyBroadcast so that the firing reaches the notification code.
        assertEquals(AlarmManager.INTERVAL_DAY, set.get(0).getIntervalMs());
        assertEquals(MyBroadcast.class.getName(), shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
        // The log holds the last time set, in String.valueOf(long) form, which the boot receiver
        // parses back.
        assertEquals(String.valueOf(NINE_AM + 3600000), alarmLog());
        assertTrue(alarm.isScheduled(new ASContext(), new ASObject()));
        assertTrue(alarm.isSupport(new ASContext(), new ASObject()));

        // Clearing must cancel the alarm and delete alarm.log, so a later boot finds nothing to
        // schedule.
        alarm.clearAllSchedule(new ASContext(), new ASObject());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(application.getFileStreamPath("alarm.log").exists());
        assertFalse(alarm.isScheduled(new ASContext(), new ASObject()));
    }

    @Test
    public void firedAlarmPostsOneReminderThatOpensTheApp() {
        // Delivered twice to show that a repeated firing leaves one reminder instead of stacking a
        // second.
        new MyBroadcast().onReceive(application, new Intent());
        new MyBroadcast().onReceive(application, new Intent());
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification reminder = posted.get(0);
        // The notification must carry the app icon, a title and a text, cancel itself on tap, and
        // open Elips.
        assertEquals(R.drawable.icon, reminder.icon);
        assertNotNull(reminder.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertNotNull(reminder.extras.getCharSequence(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL is tested as one bit because other flags may be set with it.
        assertTrue((reminder.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Elips.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootSetsTheAlarmAgainFromTheLog() throws Exception {
        // A boot with no alarm.log must schedule nothing and must not fail.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new MyInitBroadcast().onReceive(application, boot);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // An unparsable log, and then an empty one, must each print myInitBroadcast:ReadError to
        // standard output and schedule nothing.
        FileOutputStream log = application.openFileOutput("alarm.log", Context.MODE_PRIVATE);
        log.write("not a time".getBytes());
        log.close();
        // System.out is swapped for a buffer and restored in finally, so a failing receiver cannot
        // leave later tests writing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said));
        try {
            new MyInitBroadcast().onReceive(application, boot);
            // Opening in MODE_PRIVATE and closing at once truncates the log to zero bytes.
            application.openFileOutput("alarm.log", Context.MODE_PRIVATE).close();
            new MyInitBroadcast().onReceive(application, boot);
        } finally {
            System.setOut(out);
        }
        // Splitting on the message gives one piece more than its occurrences while text follows
        // the last one, so two reports give three pieces and a count of 2.
        assertEquals(2, said.toString().split("myInitBroadcast:ReadError").length - 1);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        log = application.openFileOutput("alarm.log", Context.MODE_PRIVATE);
        // A valid log holds decimal milliseconds, and boot must set a daily alarm at exactly that
        // time.
        log.write(String.valueOf(NINE_AM).getBytes());
        log.close();
        new MyInitBroadcast().onReceive(application, boot);
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(NINE_AM, set.get(0).getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, set.get(0).getIntervalMs());
    }

    @Test
    public void clipboardTakesTheText() {
        // setClipboard must put the text in the first item of the primary clip.
        alarm.setClipboard(new ASContext(), new ASObject(), "Today's verse");
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Today's verse", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
