/*
 * Stand-in for the Flurry analytics service, which is not rebuilt here: the served
 * com.flurry.android:analytics has no onStartSession(Context, String). It sends nothing;
 * it writes each call to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}
}
