/*
 * Turns the alarm's broadcast into a posted notification, using one id both for the notification
 * and for its tap intent.
 */
package com.galvotor.wife2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the alarm that showLocalNotification set as a notification: the extra "message" under the
 * id "notification_id". Tapping it opens the app.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without the extra uses id 0.
		int id = intent.getIntExtra("notification_id", 0);
		// Using the id as the request code keeps one tap intent per id; FLAG_UPDATE_CURRENT
		// updates a matching intent that already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, new Intent(context, AppActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, notification);
	}
}
