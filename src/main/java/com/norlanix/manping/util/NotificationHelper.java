/*
 * Posts and cancels status-bar notifications through NotificationManager, using the NOTIFY_TYPE
 * constants both as notification ids and as PendingIntent request codes. sendMessage opens the
 * main activity with EXTRA_ID and EXTRA_FROM set to FROM_GCM. sendErrorMessage opens whichever
 * activity in this package handles the error action, passing the file path under EXTRA_FILE_NAME.
 * Posting under an id already shown replaces that notification.
 */
package com.norlanix.manping.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;

public class NotificationHelper {
	// notification ids
	public static final int NOTIFY_TYPE_CLIENT = 10001;
	public static final int NOTIFY_TYPE_ITEMS  = 10002;
	public static final int NOTIFY_TYPE_MESSAGE = 10003;
	public static final int NOTIFY_TYPE_ERROR = 10004;

	
	public static void sendMessage(Context context, int id, String title, String content) {
		sendMessage(context, id, title, content, "");
	}
	public static void sendMessage(Context context, int id, String title, String content, String filePath) {
		NotificationManager notificationManager = (NotificationManager)
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_notification,
				content, System.currentTimeMillis());
		// Hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(context, ManPing.getMainActivity());
		intent.putExtra(IntentHelper.EXTRA_ID, id);
		intent.putExtra(IntentHelper.EXTRA_FROM, IntentHelper.FROM_GCM);
		// One request code per notification id, so each one opens with its own extras.
		PendingIntent activity = PendingIntent.getActivity(context, id,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A null title falls back to the app name; ticker and text both show content, and
		// auto-cancel removes the notice when tapped.
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification).setTicker(content).setAutoCancel(true)
				.setContentTitle(title==null? context.getString(R.string.app_name):title).setContentText(content).setContentIntent(activity).build();
		// Cancelling first removes any notification still shown under this id before the new one
		// is posted.
		notificationManager.cancel(id);
		notificationManager.notify(id, notification);
	}
	
	public static void sendErrorMessage(Context context, String filePath) {
		NotificationManager notificationManager = (NotificationManager)
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.ic_notification,
				null, System.currentTimeMillis());
		// Hide the notification after its selected
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setAction("com.norlanix.manping.ACTION_ERROR");
		// setPackage keeps this implicit action inside the app, so only its own activity can
		// receive it.
		intent.setPackage(context.getPackageName());
		intent.putExtra(IntentHelper.EXTRA_ID, NOTIFY_TYPE_ERROR);
		intent.putExtra(IntentHelper.EXTRA_FROM, IntentHelper.FROM_ERROR);
		intent.putExtra(IntentHelper.EXTRA_FILE_NAME, filePath);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
		// code, so the latest file path is the one delivered.
		PendingIntent activity = PendingIntent.getActivity(context, NOTIFY_TYPE_ERROR,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notification_error)).setContentIntent(activity).build();
		notificationManager.cancel(NOTIFY_TYPE_ERROR);
		notificationManager.notify(NOTIFY_TYPE_ERROR, notification);
	}
	
	public static void cancel(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager)
		context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);		
	}

}
