/*
 * Checks LocalNotification alarms and the notification they post, pushed messages through
 * GCMIntentServiceExtended, and MixpanleHelper's token and flush handling. Results are read from
 * Robolectric's alarm and notification shadows, GameNative's queue and the MixpanelAPI log tag.
 */
package com.renririo.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.renririo.lib.game.RenririoActivity;
import com.renririo.lib.local_notification.LocalNotification;
import com.renririo.lib.mixpanel.MixpanleHelper;
import com.renririo.lib.push.GCMIntentServiceExtended;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends LaunchedGame {
	@Test
	public void scheduledNotificationFiresAndCanBeCancelled() throws Exception {
		long now = System.currentTimeMillis();
		// SystemClock follows the wall clock, so the trigger time can be compared with now plus 60
		// s within 2 s.
		SystemClock.setCurrentTimeMillis(now);
		// Unscheduling first leaves the alarm set below as the only candidate.
		LocalNotification.unscheduleNotification();
		LocalNotification.scheduleNotification(60, "Renririo", "Come back");
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 2000);

		// Sending the alarm's PendingIntent and idling plays the alarm firing. The notification is
		// then expected under id 1, with the main icon and an intent that opens mainClassName.
		alarm.operation.send();
		idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(1);
		assertEquals(android.R.drawable.star_on, shown.icon);
		assertEquals("Renririo", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(RenririoActivity.mainClassName, opens.getComponent().getClassName());

		LocalNotification.unscheduleNotification();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		LocalNotification.scheduleNotification(60, "Renririo", "Gift waiting");
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		shown = shadowOf(nm).getNotification(1);
		assertEquals("Gift waiting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A second schedule without unscheduling must still show the newest text under id 1.
		LocalNotification.scheduleNotification(60, "Renririo", "Level up");
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		shown = shadowOf(nm).getNotification(1);
		assertEquals("rescheduled without unscheduling", "Level up", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushedMessageReachesGameOnce() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("message", "energy full");
		// Only create and start run, and they alone must deliver the launch message once.
		game = Robolectric.buildActivity(RenririoActivity.class, launch).create().start();
		assertEquals("nativeOnPushMessage(energy full)", nextCall());
		// Rechecking the same intent and checking one without a message must record nothing, so
		// the next call comes from newIntent.
		GCMIntentServiceExtended.checkMessage(launch);
		GCMIntentServiceExtended.checkMessage(new Intent());
		game.newIntent(new Intent().putExtra("message", "gift"));
		assertEquals("nativeOnPushMessage(gift)", nextCall());
	}

	private static List<String> mixpanelLog() {
		return ShadowLog.getLogsForTag("MixpanelAPI").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void mixpanelTracksOnceTokenIsSetAndFlushesOnDestroy() throws Exception {
		// Both static fields are nulled by reflection, so the test starts with no Mixpanel
		// instance or token.
		for (String name : new String[] { "mixPanelApi", "token" }) {
			java.lang.reflect.Field field = MixpanleHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		MixpanleHelper.track("before_token", "{}");
		MixpanleHelper.setToken("token-1");
		MixpanleHelper.track("level_start", "{\"level\":1}");
		MixpanleHelper.track("broken", "{level");
		game.pause().stop().destroy();
		// Only the event tracked after the token with valid JSON is logged; the early event and
		// the malformed one are dropped, and destroy flushes that one event.
		assertEquals(List.of("track level_start {\"level\":1}", "flush 1 events"), mixpanelLog());
	}
}
