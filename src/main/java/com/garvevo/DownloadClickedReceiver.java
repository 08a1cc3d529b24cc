package com.garvevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens the list of downloads when the user taps a download's notification.
 */
public class DownloadClickedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent downloads = new Intent("android.intent.action.VIEW_DOWNLOADS");
		// A receiver's context has no task of its own, so starting an activity from it needs
		// NEW_TASK.
		downloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(downloads);
	}
}
