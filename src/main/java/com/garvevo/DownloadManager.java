/*
 * Queues downloads by inserting a row into the download provider's my_downloads table through the
 * given ContentResolver. Request gathers the source URI, MIME type, optional destination file,
 * notification visibility and headers through chained setters. Only toContentValues turns these
 * into columns, when enqueue calls it, so the setters can be called in any order. enqueue then
 * adds the caller's package name and reads the new download's id from the URI that the insert
 * returns.
 */
package com.garvevo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands download requests to the system's download provider through a ContentResolver.
 */
public class DownloadManager {
	// The download provider's table and the columns it reads for a new download.
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	private static final String COLUMN_URI = "uri";
	private static final String COLUMN_MIME_TYPE = "mimetype";
	private static final String COLUMN_DESTINATION = "destination";
	private static final String COLUMN_FILE_NAME_HINT = "hint";
	private static final String COLUMN_VISIBILITY = "visibility";
	private static final String COLUMN_NOTIFICATION_PACKAGE = "notificationpackage";
	private static final String COLUMN_IS_PUBLIC_API = "is_public_api";
	private static final String HEADER_COLUMN_PREFIX = "http_header_";
	private static final int DESTINATION_FILE_URI = 4;
	private static final int VISIBILITY_VISIBLE = 0;
	private static final int VISIBILITY_HIDDEN = 2;

	private final ContentResolver resolver;
	private final String packageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		this.resolver = resolver;
		this.packageName = packageName;
	}

	/** Returns the id that the download provider gives the new download. */
	public long enqueue(Request request) {
		ContentValues values = request.toContentValues();
		// Added after toContentValues, so every request sent through this manager carries the same
		// package name.
		values.put(COLUMN_NOTIFICATION_PACKAGE, packageName);
		Uri download = resolver.insert(CONTENT_URI, values);
		return Long.parseLong(download.getLastPathSegment());
	}

	public static class Request {
		private final Uri uri;
		/**
		 * Each header is kept as one "Name: value" string, in the order it was added.
		 */
		private final List<String> headers = new ArrayList<String>();
		private String mimeType;
		private Uri destination;
		/**
		 * True unless turned off, so downloads are sent with the visible setting by default.
		 */
		private boolean showRunningNotification = true;

		public Request(Uri uri) {
			this.uri = uri;
		}

		public Request addRequestHeader(String header, String value) {
			headers.add(header + ": " + value);
			return this;
		}

		public Request setMimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Request setShowRunningNotification(boolean show) {
			showRunningNotification = show;
			return this;
		}

		/** Saves the download as subPath in the shared directory of the given type. */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			// The full file URI under the public directory is what toContentValues sends as the
			// file name hint.
			destination = Uri.fromFile(new File(dir, subPath));
			return this;
		}

		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put(COLUMN_URI, uri.toString());
			values.put(COLUMN_IS_PUBLIC_API, true);
			values.put(COLUMN_MIME_TYPE, mimeType);
			values.put(COLUMN_VISIBILITY, showRunningNotification ? VISIBILITY_VISIBLE : VISIBILITY_HIDDEN);
			// Without a destination, neither the destination column nor the hint is sent.
			if (destination != null) {
				values.put(COLUMN_DESTINATION, DESTINATION_FILE_URI);
				values.put(COLUMN_FILE_NAME_HINT, destination.toString());
			}
			// Headers are numbered from 0, so two headers go in http_header_0 and http_header_1,
			// for example "Cookie: a=1" in http_header_0.
			for (int i = 0; i < headers.size(); i++)
				values.put(HEADER_COLUMN_PREFIX + i, headers.get(i));
			return values;
		}
	}
}
