// Stand-in for Crashlytics, the crash-reporting library, which is not served: nothing is reported
// anywhere; the start, log lines and keys go to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
	private static final String TAG = "CrashLog";

	private Crashlytics() {}

	/** Starts crash reporting for the app. */
	public static void start(Context context) {
		// Installs no crash handler, unlike the library.
		Log.i(TAG, "start " + context.getPackageName());
	}

	/** A log line kept with a crash report. */
	public static void log(String line) {
		Log.d(TAG, line);
	}

	/** A key and value kept with a crash report. */
	public static void setInt(String key, int value) {
		Log.d(TAG, key + "=" + value);
	}

	public static void setBool(String key, boolean value) {
		Log.d(TAG, key + "=" + value);
	}
}
