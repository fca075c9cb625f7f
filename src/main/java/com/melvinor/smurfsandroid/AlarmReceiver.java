/*
 * Handles an alarm broadcast by building one notification and posting it. onReceive reads the
 * "type" and "alarm_message" extras, substitutes a default text when the message is missing or
 * empty, and hands the text to createNotification. createNotification sets up the text, icons,
 * vibration, sound, light and a tap action that opens SmurfsAndroid. The posted id is offset by
 * the type, so each timer type keeps its own notification.
 */
package com.melvinor.smurfsandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.cyreria.Log;

public class AlarmReceiver extends BroadcastReceiver 
{
	private static final String NOTIFICATION_TITLE = "Smurfs' Village";
	private static final int NOTIFICATION_ID = 325617;

	private static Notification createNotification(Context context, String title, String text)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title);
		
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		builder.setContentText(text);
		
		// Before Lollipop the game icon serves as the small icon; later versions get a separate
		// notification icon, with the game icon shown as the large icon.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			builder.setSmallIcon(R.drawable.game_icon);
		else
		{
			builder.setSmallIcon(R.drawable.icon_notification);		
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.game_icon));
		}
		
		builder.setTicker(text);
		
		builder.setCategory(Notification.CATEGORY_RECOMMENDATION);
	
		builder.setDefaults(Notification.DEFAULT_VIBRATE);

		// The sound is a raw resource addressed through an android.resource URI built from the
		// package name and the resource id.
		Uri path = Uri.parse("android.resource://com.melvinor.smurfsandroid/" + R.raw.plop);
		builder.setSound(path);

		int led_color = 0xFF0000FF; // Blue
		int led_ontime = 500; //ms
		int led_offtime = 2000; //ms
		
		builder.setLights(led_color, led_ontime, led_offtime);		

		Intent notificationIntent = new Intent(context, SmurfsAndroid.class);
		// FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();
		
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= (Notification.FLAG_AUTO_CANCEL);
		
		return notification;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Bundle extras = null;
		
		try
		{
			extras = intent.getExtras();
		
			// getInt gives 0 when "type" is absent, so the notification id falls back to
			// NOTIFICATION_ID itself.
			int timerType = extras.getInt("type");
			String alarmMessage = extras.getString("alarm_message");
			
			String notificationText = (alarmMessage == null || alarmMessage.length() == 0) ? "Your Smurfs have completed a task. Come back and check on your village." : alarmMessage;
			
			Notification notification = createNotification(context, NOTIFICATION_TITLE, notificationText);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Ids differ by type, so type 2 posts under NOTIFICATION_ID + 2. A second alarm of the
			// same type replaces the earlier one.
			notificationManager.notify(NOTIFICATION_ID + timerType, notification);
		}
		catch (Exception e)
		{
			Log.d(AlarmReceiver.class.getSimpleName(), "Exception: " + e.getMessage());
	        return;
		}
	}
	
}
