/*
 * Stand-in for the analytics service's tracker, which no registry here serves: it keeps what was
 * set on it, builds each hit from that and the hit's own fields, and logs the hit (tag
 * GoogleAnalytics) instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	private final Map<String, String> mFields = new TreeMap<String, String>();

	Tracker(String trackingId, int dispatchPeriod) {
		mFields.put("trackingId", trackingId);
		mFields.put("dispatchPeriod", String.valueOf(dispatchPeriod));
	}

	public void setScreenName(String screenName) {
		mFields.put("screenName", screenName);
	}

	public void setLanguage(String language) {
		mFields.put("language", language);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> fields = new TreeMap<String, String>(mFields);
		fields.putAll(hit);
		Log.i("GoogleAnalytics", "hit " + fields);
	}
}
