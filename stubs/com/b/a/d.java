// Stand-in for a crash-reporting library's entry class, which is not served: nothing is reported
// anywhere; the start, log lines and keys go to android.util.Log.
package com.b.a;

import android.content.Context;
import android.util.Log;

public final class d {
	private static final String TAG = "CrashLog";

	private d() {}

	/** Starts crash reporting for the app. */
	public static void a(Context context) {
		Log.i(TAG, "start " + context.getPackageName());
	}

	/** A log line kept with a crash report. */
	public static void b(String line) {
		Log.d(TAG, line);
	}

	/** A key and value kept with a crash report. */
	public static void a(String key, int value) {
		Log.d(TAG, key + "=" + value);
	}

	public static void a(String key, boolean value) {
		Log.d(TAG, key + "=" + value);
	}
}
