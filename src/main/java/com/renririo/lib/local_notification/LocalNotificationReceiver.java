/*
 * Turns the alarm broadcast into a status-bar notification. It reads the title, text, class name
 * and icon extras and builds an intent that reopens that activity, then posts the notification
 * under a fixed id. Any exception, such as a class name that cannot be loaded, is printed and no
 * notification is shown.
 */
package com.renririo.lib.local_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationReceiver extends BroadcastReceiver {
    /**
     * A fixed id means each new notification replaces the one already showing.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
	        String from = intent.getStringExtra("title");
	        String message = intent.getStringExtra("text");
	        // The text extra serves as both the message body and the ticker.
	        String tickerText = intent.getStringExtra("text");
	        String className = intent.getStringExtra("class");
	        
	        if(from!=null)Log.d("log_not", from);
	        if(message!=null)Log.d("log_not", message);
	        if(tickerText!=null)Log.d("log_not", tickerText);
	        if(className!=null)Log.d("log_not", className);
	        
	        // Falls back to 0 when the icon extra is absent.
	        int icon = intent.getIntExtra("icon", 0);
	        
	         Intent i = new Intent(context, Class.forName(className) );
	         i.setAction(Intent.ACTION_MAIN);
	         // Brings an existing instance of the activity to the front instead of stacking a new
	         // one.
	         i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	         NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	         PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
	         Notification notif = new Notification(icon, tickerText, System.currentTimeMillis());
	         notif.setLatestEventInfo(context, from, message, contentIntent);
	         // Removes the notification once the user taps it.
	         notif.flags |= Notification.FLAG_AUTO_CANCEL;
	         nm.notify(NOTIFICATION_ID, notif);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
