/*
 * Declares the alarm and clipboard operations, each taking an ASContext and an ASObject;
 * MyAlarmImpl carries them out through MyNative.
 */
package com.misatec.elips3.extension;

public interface MyAlarm {
    boolean isScheduled(ASContext context, ASObject thiz);
    boolean isSupport(ASContext context, ASObject thiz);
	void clearAllSchedule(ASContext context, ASObject thiz);
    void setSchedule(ASContext context, ASObject thiz, ASObject fireDate,
        int repeatInterval, String typeCode,
        ASObject name, ASObject reminderText,
        ASObject notificationID);
    void setClipboard(ASContext context, ASObject thiz, String what);
}
