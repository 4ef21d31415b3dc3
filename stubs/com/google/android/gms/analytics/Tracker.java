// Stand-in for Google Analytics' tracker: hits are logged on this device and sent nowhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	Tracker() {}

	public void send(Map<String, String> hit) {
		Log.d("Analytics", "hit not sent: " + hit);
	}
}
