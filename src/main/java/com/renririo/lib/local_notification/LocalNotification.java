/*
 * Schedules and cancels one delayed local notification. scheduleNotification puts the title, text,
 * launch class name and icon into a broadcast intent for LocalNotificationReceiver and sets a
 * wake-up alarm for it. unscheduleNotification builds a matching intent to cancel that alarm. Both
 * read RenririoActivity.instanc, so it must be set before either is called.
 */
package com.renririo.lib.local_notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renririo.lib.game.RenririoActivity;

import java.util.Calendar;

public class LocalNotification {
	
	public static void scheduleNotification(int seconds, String aTitle, String aText){
		
		Intent notificationIntent = new Intent(RenririoActivity.instanc, LocalNotificationReceiver.class);
		notificationIntent.putExtra("class", RenririoActivity.mainClassName);
		notificationIntent.putExtra("icon", RenririoActivity.mainIcon);
		notificationIntent.putExtra("text", aText);
		notificationIntent.putExtra("title", aTitle);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second call
        // replaces the pending alarm and its extras instead of adding another.
        PendingIntent appIntent = PendingIntent.getBroadcast(RenririoActivity.instanc, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
    	// Example: seconds = 3600 sets the trigger one hour from now, and RTC_WAKEUP wakes the
    	// device at that wall-clock time.
    	calendar.add(Calendar.SECOND, seconds);

         
        AlarmManager am = (AlarmManager)RenririoActivity.instanc.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), appIntent);
	}
	
	public static void unscheduleNotification(){
		Intent notificationIntent = new Intent(RenririoActivity.instanc, LocalNotificationReceiver.class);
		// Extras are ignored when intents are matched, so this component with request code 0 finds
		// the PendingIntent scheduled above.
		PendingIntent appIntent = PendingIntent.getBroadcast(RenririoActivity.instanc, 0, notificationIntent, 0);
		AlarmManager am = (AlarmManager)RenririoActivity.instanc.getSystemService(Context.ALARM_SERVICE);
		am.cancel(appIntent);
		appIntent.cancel();
	}
}
