/*
 * Posts one notification per caller-chosen int id, whose tap opens the given activity with the
 * contact id as the SENDER_CONTACT_ID extra, and cancels notifications by that same id. Both
 * methods use the NotificationManager looked up once in the constructor.
 */
package com.quamevio.secrecy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts and cancels the app's notifications; a tap opens the given activity for the contact
 */
public class HandlerNotifications
{
	private static final String CHANNEL_ID = "secrecy";

	private Context context;
	private NotificationManager notificationManager;

	public HandlerNotifications(Context context)
	{
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void sendNotification(int id, String text, long contactId, Class<?> activity)
	{
		Intent intent = new Intent(context, activity);
		intent.putExtra("SENDER_CONTACT_ID", contactId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The notification id doubles as the request code, so each id gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT swaps in the newest extras when one already exists.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// Channels exist only from Android O; before that the builder takes no channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(text)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);

		// Posting again with the same id replaces the earlier notification rather than adding
		// another.
		notificationManager.notify(id, builder.build());
	}

	public void cancelNotification(int id)
	{
		notificationManager.cancel(id);
	}
}
