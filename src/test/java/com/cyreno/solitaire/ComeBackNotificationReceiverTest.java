/*
 * Schedules the come-back alarm, takes the intent its pending intent would deliver, and calls
 * onReceive directly with the timestamp extra moved back a number of days. Day 13 must post
 * nothing. Day 28 must post the second message with a launch intent, keeping the alarm. Day 61
 * must cancel the alarm.
 */
package com.cyreno.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ComeBackNotificationReceiverTest
{
	/**
	 * One day in milliseconds, used to move the timestamp back.
	 */
	private static final long DAY = AlarmManager.INTERVAL_DAY;

	@Test
	public void postsItsNotificationOnAReminderDayAndEndsTheAlarmAfterTheLast()
	{
		Application app = RuntimeEnvironment.getApplication();
		ComponentName launcher = new ComponentName(app, "com.cyreno.solitaire.Launcher");
		// Registers a launcher activity with a MAIN/LAUNCHER filter in Robolectric's package
		// manager before the receiver runs.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		ComeBackNotificationReceiver.schedule(app);
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// peeked: the alarm stays on the list, so its cancel below can be seen
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

		// day 13 is no reminder day
		fired.putExtra(ComeBackNotificationReceiver.EXTRAS_TIMESTAMP, System.currentTimeMillis() - 13 * DAY);
		new ComeBackNotificationReceiver().onReceive(app, fired);
		assertNull(notifications.getNotification(ComeBackNotificationReceiver.COME_BACK_NOTIFICATION_ID));

		// The same intent is reused; putExtra replaces the earlier timestamp.
		fired.putExtra(ComeBackNotificationReceiver.EXTRAS_TIMESTAMP, System.currentTimeMillis() - 28 * DAY);
		new ComeBackNotificationReceiver().onReceive(app, fired);
		Notification n = notifications.getNotification(ComeBackNotificationReceiver.COME_BACK_NOTIFICATION_ID);
		assertNotNull(n);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.comeback_message_2), n.extras.getString(Notification.EXTRA_TEXT));
		// The launch-date extra carries the reminder's number as text, here "2" for day 28.
		assertEquals("2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(ComeBackNotificationReceiver.COME_BACK_NOTIFICATION_LAUNCH_DATE));
		// Android 12 and later refuse a pending intent that is neither mutable nor immutable
		assertTrue(shadowOf(n.contentIntent).isImmutable());

		assertNotNull("still scheduled after a reminder", alarms.peekNextScheduledAlarm());
		// Day 61 lies past the last reminder, so the receiver removes the alarm.
		fired.putExtra(ComeBackNotificationReceiver.EXTRAS_TIMESTAMP, System.currentTimeMillis() - 61 * DAY);
		new ComeBackNotificationReceiver().onReceive(app, fired);
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
