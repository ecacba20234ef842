/*
 * Reminds a player who stops playing. schedule arms a daily inexact alarm whose broadcast carries
 * the time it was armed plus the texts and icons to show. onReceive turns that broadcast into a
 * notification on the 14th, 28th and 60th calendar day after arming. Calling schedule again
 * rebuilds the same PendingIntent with a fresh timestamp, which restarts the count. Once the count
 * passes the last day the receiver cancels the alarm. Tapping a notification opens the app's
 * launch activity with extras saying it came from a reminder, and which one.
 */
package com.cyreno.solitaire;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class ComeBackNotificationReceiver extends BroadcastReceiver 
{
	/**
	 * Fixed id, so each reminder replaces any earlier one still showing.
	 */
	public static final int		COME_BACK_NOTIFICATION_ID 			= 2;

	/**
	 * Keys put on the launch intent so the app can tell it was opened from a reminder and from
	 * which of the three.
	 */
	public static final String	COME_BACK_NOTIFICATION_LAUNCH_KEY	= "ComeBackNotificationLaunched";
	public static final String	COME_BACK_NOTIFICATION_LAUNCH_DATE	= "ComeBackNotificationLaunchDate";
	
    public static final String	EXTRAS_TIMESTAMP 	= "ComeBackNotificationTimeStamp";
    public static final String	EXTRAS_DAY_1 		= "ComeBackNotificationDay1";
    public static final String	EXTRAS_DAY_2 		= "ComeBackNotificationDay2";
    public static final String	EXTRAS_DAY_3 		= "ComeBackNotificationDay3";
    public static final String	EXTRAS_MESSAGE_1 	= "ComeBackNotificationMessage1";
    public static final String	EXTRAS_MESSAGE_2 	= "ComeBackNotificationMessage2";
    public static final String	EXTRAS_MESSAGE_3 	= "ComeBackNotificationMessage3";
    public static final String	EXTRAS_APP_NAME 	= "ComeBackNotificationAppName";
	public static final String	EXTRAS_ICON_ID		= "ComeBackNotificationIcon";
	public static final String	EXTRAS_ICON_LARGE_ID= "ComeBackNotificationIconLarge";
    public static final String	EXTRAS_PACKAGE_NAME = "ComeBackNotificationPackageName";
    public static final String	EXTRAS_CHANNEL_ID   = "ComeBackNotificationChannelID";

	private static final String	CHANNEL_ID			= "ComeBackNotifications";

	/**
	 * The broadcast that fires this receiver, with its extras counted from now. It matches
	 * Solitaire.getNotificationPendingIntent (same receiver, request code 0), which cancels it.
	 */
	public static PendingIntent createPendingIntent(Context context)
	{
		// Channels exist only from API 26. Creating one whose id already exists does not make a
		// duplicate, so this runs on every call.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.comeback_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent intent = new Intent(context, ComeBackNotificationReceiver.class);
		intent.putExtra(EXTRAS_TIMESTAMP, System.currentTimeMillis());
		intent.putExtra(EXTRAS_MESSAGE_1, context.getString(R.string.comeback_message_1));
		intent.putExtra(EXTRAS_MESSAGE_2, context.getString(R.string.comeback_message_2));
		intent.putExtra(EXTRAS_MESSAGE_3, context.getString(R.string.comeback_message_3));
		intent.putExtra(EXTRAS_APP_NAME, context.getString(R.string.app_name));
		intent.putExtra(EXTRAS_ICON_ID, R.drawable.dailytool100);
		intent.putExtra(EXTRAS_ICON_LARGE_ID, R.drawable.dailytool100);
		intent.putExtra(EXTRAS_PACKAGE_NAME, context.getPackageName());
		intent.putExtra(EXTRAS_CHANNEL_ID, CHANNEL_ID);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
		// receiver and replaces its extras, so the timestamp moves to now.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Restarts the count of days without play: the alarm checks once a day from now.
	 */
	public static void schedule(Context context)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. The first check comes a day from now and later ones
		// roughly daily, and the system may shift their exact times.
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, createPendingIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Any failure, such as a package with no launch intent, is swallowed, so that day simply
		// sends nothing.
		try
		{
			long currentTime = System.currentTimeMillis();
			
			// A missing timestamp falls back to now, which makes the day count 0 and sends
			// nothing.
			long timestamp 	= intent.getLongExtra(EXTRAS_TIMESTAMP, currentTime);
			// createPendingIntent puts no day extras, so these defaults decide the reminder days.
			int day1 		= intent.getIntExtra(EXTRAS_DAY_1, 14);
			int day2 		= intent.getIntExtra(EXTRAS_DAY_2, 28);
			int day3 		= intent.getIntExtra(EXTRAS_DAY_3, 60);
			String appName 	= intent.getStringExtra(EXTRAS_APP_NAME);
			int iconID      = intent.getIntExtra(EXTRAS_ICON_ID, 0);
			int iconLargeID = intent.getIntExtra(EXTRAS_ICON_LARGE_ID, 0);
			String appPackageName = intent.getStringExtra(EXTRAS_PACKAGE_NAME);
			String notificationChannelID = intent.getStringExtra(EXTRAS_CHANNEL_ID);
			
			// Divides epoch milliseconds by 86,400,000 before subtracting, so it counts UTC date
			// changes, not elapsed 24-hour spans. Armed at 23:00 UTC and checked at 01:00 UTC
			// fourteen dates later, it gives 14, though only 13 days and 2 hours passed.
			int daysSinceReminderSet = (int) ((currentTime / (1000 * 60 * 60 * 24)) - (timestamp / (1000 * 60 * 60 * 24)));
	
			// if it's the proper day, send notification, otherwise, if its beyond day 3, stop the alarm
			
			boolean sendNotification = false;

			String message = "";
			String dayLaunchKey = "0";
			
			// Each reminder needs an exact match, so if no alarm delivery falls on that date, that
			// reminder is missed. Days between the targets send nothing and leave the alarm
			// running.
			if(daysSinceReminderSet == day1)
			{
				sendNotification = true;
				message = intent.getStringExtra(EXTRAS_MESSAGE_1);
				dayLaunchKey = "1";
			}
			else if(daysSinceReminderSet == day2)
			{
				sendNotification = true;
				message = intent.getStringExtra(EXTRAS_MESSAGE_2);
				dayLaunchKey = "2";
			}
			else if(daysSinceReminderSet == day3)
			{
				sendNotification = true;
				message = intent.getStringExtra(EXTRAS_MESSAGE_3);
				dayLaunchKey = "3";
			}
			else if(daysSinceReminderSet > day3)
			{
				// Cancelling here stops all further checks until schedule arms the alarm again.
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(Solitaire.getNotificationPendingIntent(context)); 
				
				return;
			}

			if(sendNotification)
			{
				Intent screenIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
				                
	            screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            
	            screenIntent.putExtra(COME_BACK_NOTIFICATION_LAUNCH_KEY, true);
	            screenIntent.putExtra(COME_BACK_NOTIFICATION_LAUNCH_DATE, dayLaunchKey);

	        	// Request code 1 keeps this activity PendingIntent apart from the broadcast one at
	        	// request code 0.
	        	PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelID);
					
				builder.setContentTitle(appName);
				builder.setContentText(message);
				builder.setSmallIcon(iconID);
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconLargeID));
				builder.setTicker(message);
				builder.setWhen(System.currentTimeMillis());
				builder.setContentIntent(pendingIntent);
				builder.setAutoCancel(true);

	            Notification n = builder.build();
	            // DEFAULT_ALL asks for the default sound, vibration and lights. It is set on the
	            // built Notification, not through the builder.
	            n.defaults = Notification.DEFAULT_ALL;
						
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
				nm.notify(COME_BACK_NOTIFICATION_ID, n);			
			}
		}
		catch(Throwable t)
		{
		}
	}
}
