// Stand-in for Google Analytics, which is not served: trackers are made locally and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			// Unlike the library, the context is ignored here.
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The configuration resource is not read: the stand-in has nothing to configure. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
