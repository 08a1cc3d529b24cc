/*
 * Small static helpers: one returns a device identifier, the other turns a millisecond span into
 * whole days.
 */
package com.garvevo;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

public class Utils {
	/**
	 * Uses the telephony device ID when there is one and falls back to the secure ANDROID_ID
	 * setting, both read through the context held in Browser.ctx.
	 */
	public static String getDeviceID() {
		TelephonyManager mTelephony = (TelephonyManager) Browser.ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		String android_id;
		if (mTelephony.getDeviceId() != null) {
			android_id = mTelephony.getDeviceId();
		} else {
			android_id = Secure.getString(
					Browser.ctx.getApplicationContext().getContentResolver(),
					Secure.ANDROID_ID);
		}
		return android_id;
	}

	/* Convert milliseconds (millis) into days */
	public static int inDays(long milliseconds) {
		// Rounds up, so 1 ms gives 1, 86,400,000 ms gives 1, 86,400,001 ms gives 2, and 0 gives 0.
		int daysToExpire = (int) Math.ceil(milliseconds / (double) (24 * 60 * 60 * 1000));
		return daysToExpire;
	}
}
