/*
 * Robolectric tests of XMenAppGcmService: a JSON push message must become a notification that
 * opens XMenAppActivity and a broadcast that reaches the activity's native side, while data that
 * is not JSON must produce neither. deliver starts the service with a receive intent, and
 * notifications and broadcasts read back what the service left in the application's shadow state.
 */
package com.valroto.xmenlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMenAppGcmServiceTest {

	/**
	 * The broadcasts helper counts only intents carrying this action.
	 */
	private static final String RECEIVER_ACTION = "xmenapp.notificationReceiver";

	/** Delivers a message as the push service does. */
	private static void deliver(String data) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "sender").putExtra("data", data);
		// startCommand runs the listener base's onStartCommand, which strips "from" and hands the
		// remaining extras, including "data", to onMessageReceived.
		Robolectric.buildService(XMenAppGcmService.class, message).create().startCommand(0, 1);
	}

	private static List<Notification> notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private static long broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(intent -> RECEIVER_ACTION.equals(intent.getAction())).count();
	}

	@Test
	public void messageBecomesANotificationAndReachesTheResumedActivity() {
		String data = "{\"alert\":\"New wallpapers\"}";
		XMenAppActivity activity = XMenAppActivityTest.start();
		Application app = RuntimeEnvironment.getApplication();
		// Android hands the broadcast to the activity's receiver with the activity as context;
		// Robolectric would pass another context, so the test delivers it in Android's place.
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(
				new Intent(RECEIVER_ACTION));
		assertEquals(1, receivers.size());
		// With the receivers cleared after capture, Robolectric does not deliver the broadcast
		// itself; the call at onReceive below does it with the activity as context.
		shadowOf(app).clearRegisteredReceivers();

		deliver(data);

		// get(0) throws if the service posted no notification, failing the test there.
		Notification notification = notifications().get(0);
		assertEquals("Deadpool", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New wallpapers", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(XMenAppActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(data, open.getStringExtra("NotificationMessage"));

		Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(RECEIVER_ACTION, broadcast.getAction());
		ByteArrayOutputStream nativeSide = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The native side prints to standard output, so it is captured here; the finally block
		// restores System.out even if onReceive throws.
		System.setOut(new PrintStream(nativeSide, true));
		try {
			receivers.get(0).onReceive(activity, broadcast);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(nativeSide.toString().contains("receivedNotification: " + data));
	}

	@Test
	public void dataThatIsNotJsonShowsNothing() {
		deliver("not json");
		assertTrue(notifications().isEmpty());
		// Zero means no intent with the receiver's action was broadcast.
		assertEquals(0, broadcasts());
	}
}
