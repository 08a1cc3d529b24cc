/*
 * Opens webfiltering.db at version 1 through SQLiteOpenHelper, which runs onCreate or onUpgrade
 * when getWritableDatabase first opens the file. createOrUpgradeDataBaseIfNecessary forces that
 * open, then fills the topsite table from a CSV asset whenever the table is empty. An upgrade
 * drops only topsite, so the next such call loads it again.
 */
package com.garvevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Makes the schema that WebfilteringProvider queries and fills the topsite table once from
 * assets/topsites.csv.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "webfiltering.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TOPSITES_ASSET = "topsites.csv";
	private final Context context;

	public DBOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" lets onUpgrade call onCreate again without failing on the bookmark and
		// urlhistory tables that it keeps.
		db.execSQL("create table if not exists bookmark (url text, name text)");
		db.execSQL("create table if not exists urlhistory (full_url text, url text, id integer)");
		db.execSQL("create table if not exists topsite (url text, id integer)");
		db.execSQL("create index if not exists topsite_url on topsite (url)");
	}

	// Bookmarks and history are kept; the topsite table is filled again.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists topsite");
		onCreate(db);
	}

	public void createOrUpgradeDataBaseIfNecessary() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		// A topsite table with rows counts as already loaded, so the asset is read only on first
		// use or after an upgrade.
		if (DatabaseUtils.queryNumEntries(db, "topsite") != 0)
			return;
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(TOPSITES_ASSET)));
		// The rows are inserted in one transaction. The load is committed only if the loop reaches
		// setTransactionSuccessful; otherwise no row is kept.
		db.beginTransaction();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				// A line "example.com, 20" gives url "example.com" and id 20. Fields after the
				// second are ignored.
				String[] site = line.split(",");
				ContentValues values = new ContentValues();
				values.put("url", site[0].trim());
				values.put("id", Integer.parseInt(site[1].trim()));
				db.insert("topsite", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			// Ends the transaction, rolling it back if it was not marked successful, and closes
			// the reader even when a line fails.
			db.endTransaction();
			reader.close();
		}
	}
}
