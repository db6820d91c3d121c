/*
 * Turns each incoming push message into a system notification and a broadcast to the running
 * activity. The message's "data" string is parsed as JSON for the "alert" text shown in the
 * notification. The raw string is attached both to the activity's launch intent and to a broadcast
 * limited to this package. Any failure is printed and the message is dropped.
 */
package com.valroto.xmenlivewallpaper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class XMenAppGcmService extends GcmListenerService {

	private int notificationId = 1;

	@Override
	public void onMessageReceived(String from, Bundle data) {
		super.onMessageReceived(from, data);
		
		Log.i("XMenAppGcmService", "Received GCM Message: " + data.toString());
		
		try {

			// Throws if "data" is missing or is not JSON, which skips the notification and the
			// broadcast.
			JSONObject payload = new JSONObject(data.getString("data"));
			Intent notificationIntent = new Intent(getApplicationContext(),
					XMenAppActivity.class);
			notificationIntent.putExtra("NotificationMessage",
					data.getString("data"));
			// A time-based request code keeps each message's PendingIntent separate, so
			// FLAG_UPDATE_CURRENT does not overwrite an earlier notification's extras.
			PendingIntent pIntent = PendingIntent.getActivity(
					getApplicationContext(), (int) System.currentTimeMillis(),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification myNotification = new Notification.Builder(
					getApplicationContext())
					.setContentTitle("Deadpool")
					.setContentText(payload.getString("alert"))
					.setSmallIcon(R.drawable.icon)
					.setContentIntent(pIntent).setAutoCancel(true).build();
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);

			// A random id keeps a new notification from replacing an earlier one.
			int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
			notificationManager.notify(notificationId, myNotification);

			Intent intent = new Intent("xmenapp.notificationReceiver");
			intent.setPackage(getApplicationContext().getPackageName());
			intent.putExtra("message", data.getString("data"));
			getApplicationContext().sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
