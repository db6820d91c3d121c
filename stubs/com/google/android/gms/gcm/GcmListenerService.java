/*
 * Stand-in for the push service's listener base, which no registry here serves: a Service that
 * hands each delivered message intent's sender (extra "from") and its other extras to
 * onMessageReceived, as the push service does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle data = new Bundle(intent.getExtras());
		String from = data.getString("from");
		data.remove("from");
		onMessageReceived(from, data);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(String from, Bundle data) {
	}
}
