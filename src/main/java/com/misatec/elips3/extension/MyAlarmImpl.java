/*
 * Forwards MyAlarm calls to MyNative. setSchedule turns the fire date's time property into a
 * Calendar for setAlarm, isScheduled and setClipboard pass straight through, clearAllSchedule
 * calls offAlarm, and isSupport answers true unconditionally.
 */
package com.misatec.elips3.extension;

import java.util.Calendar;

class MyAlarmImpl implements MyAlarm{
	/**
	 * Never changed here, so clearAllSchedule builds a new MyNative before each offAlarm.
	 */
	private Boolean isNotCreated = true;
	private MyNative myNative = new MyNative();
	public MyAlarmImpl(){
		
	}
	
	@Override
	public void setClipboard(ASContext ctxt, ASObject thiz,String l_str) {
		myNative.setClipboard(l_str);
	}
	
	@Override
	public boolean isScheduled(ASContext ctxt, ASObject thiz) {
		Boolean result;
		result = myNative.isScheduled();
		if(result){
			System.out.println("...isScheduled...");
		}else{
			System.out.println("...NotScheduled...");
		}
		return result;
	}

	@Override
	public boolean isSupport(ASContext ctxt, ASObject thiz) {
		return true;
	}

	@Override
	public void setSchedule(ASContext ctxt, ASObject thiz,
			ASObject l_fireDate, int l_repeatIndex,
			String l_reminderText, ASObject l_onNotRunning,
			ASObject l_onForeground, ASObject l_onBackground) {
		System.out.println(System.currentTimeMillis());
		ASValue fireTime = new ASValue();
		final String SCRIPT_PROPERTY_TIME = "time";
		// The returned status is not checked; fireTime is read afterwards regardless.
		l_fireDate.ASGetProperty(ctxt, SCRIPT_PROPERTY_TIME, fireTime);
		// The fire date's time property is used as epoch milliseconds, as setTimeInMillis below
		// expects.
		Double timeInMillis = fireTime.toDouble(ctxt);
		System.out.println(timeInMillis);

		Calendar cal = Calendar.getInstance();
		// longValue truncates fractional milliseconds, e.g. 1500.7 becomes 1500.
		cal.setTimeInMillis(timeInMillis.longValue());
		System.out.println(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January prints as 1.
		System.out.println(cal.get(Calendar.MONTH)+1);
		System.out.println(cal.get(Calendar.DAY_OF_MONTH));
    	System.out.println(cal.get(Calendar.HOUR_OF_DAY));
    	System.out.println(cal.get(Calendar.MINUTE));
    	/*repeat daily*/
    	System.out.println(l_repeatIndex);
    	System.out.println(l_reminderText);
    	// setAlarm's body uses only cal, so the repeat index and text do not change the alarm.
    	myNative.setAlarm(l_repeatIndex, l_reminderText, cal);
	}

	@Override
	public void clearAllSchedule(ASContext ctxt, ASObject thiz) {
		if(isNotCreated){
			myNative = new MyNative();
		}
		myNative.offAlarm();
	}
	
}
