/*
 * Shows a short toast with the download_complete string for each broadcast it receives, whatever
 * the intent carries.
 */
package com.garvevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Tells the user that a download has finished.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Toast.makeText(context, context.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
	}
}
