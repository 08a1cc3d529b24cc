/*
 * Lists the rows that the bookmarks content URI returns as two-line items of name and URL, and
 * turns a chosen row into this activity's result. A tap, or Open from the long-press menu, sets
 * RESULT_OK with the row's URL as the intent data and finishes. Edit opens a dialog filled from
 * the row's cursor, and Delete removes the row by its id. Both write through the db object and
 * then call refresh, because the list only shows what the latest query cursor holds.
 */
package com.garvevo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.IOException;

/**
 * Lists the bookmarks; choosing one returns its URL to Browser as the result's data. A long
 * press offers open, edit and delete.
 */
public class BookmarkListActivity extends ListActivity {
	/**
	 * Reads go through the content resolver with this URI, while writes go through the db object
	 * directly.
	 */
	private static final Uri BOOKMARKS_URI = Uri.parse("content://" + WebfilteringProvider.AUTHORITY + "/bookmarks");
	private static final int MENU_OPEN = 0;
	private static final int MENU_EDIT = 1;
	private static final int MENU_DELETE = 2;
	WebfilteringProvider db;
	SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_lists);
		try {
			db = new WebfilteringProvider(this);
		} catch (IOException ex) {
			// ignore
		}
		// The adapter starts with no cursor; refresh gives it one. Flag 0 turns off auto-requery
		// and content observers, so the list changes only when refresh runs.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { WebfilteringProvider.NAME_DEFINITION, WebfilteringProvider.URL_DEFINITION },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		setListAdapter(adapter);
		refresh();
		registerForContextMenu(getListView());
	}

	// Reads the bookmarks again, so that the list shows each change at once.
	private void refresh() {
		// changeCursor also closes the cursor that it replaces.
		adapter.changeCursor(getContentResolver().query(BOOKMARKS_URI, null, null, null, null));
	}

	private String getUrl(int position) {
		// getItem returns the adapter's cursor moved to this position, so the column read below
		// comes from that row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		return cursor.getString(cursor.getColumnIndexOrThrow(WebfilteringProvider.URL_DEFINITION));
	}

	private void open(int position) {
		setResult(RESULT_OK, new Intent().setData(Uri.parse(getUrl(position))));
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		open(position);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_OPEN, 0, R.string.bookmark_open);
		menu.add(0, MENU_EDIT, 0, R.string.bookmark_edit);
		menu.add(0, MENU_DELETE, 0, R.string.bookmark_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives both the position, for reading the cursor, and the row id, which the
		// db calls take.
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case MENU_OPEN:
			open(info.position);
			return true;
		case MENU_EDIT:
			edit(info.position, info.id);
			return true;
		case MENU_DELETE:
			db.deleteBookmark(info.id);
			refresh();
			return true;
		default:
			// Item ids other than the three added in onCreateContextMenu go to the default
			// handling.
			return super.onContextItemSelected(item);
		}
	}

	private void edit(int position, final long rowid) {
		// The name and URL are copied into the fields before the dialog shows. A refresh that
		// replaces the cursor therefore leaves the typed text alone.
		Cursor cursor = (Cursor) adapter.getItem(position);
		final View editView = LayoutInflater.from(this).inflate(R.layout.update_bookmark, null);
		final EditText name = editView.findViewById(R.id.bookmark_name_edit);
		final EditText url = editView.findViewById(R.id.bookmark_url_edit);
		name.setText(cursor.getString(cursor.getColumnIndexOrThrow(WebfilteringProvider.NAME_DEFINITION)));
		url.setText(getUrl(position));
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.title_bookmark_edit))
				.setView(editView)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					// The fields are read when OK is pressed, so the typed text is what gets saved
					// under the captured rowid. Cancel has no listener and writes nothing.
					public void onClick(DialogInterface dialog, int whichButton) {
						db.updateBookmark(rowid, url.getText().toString(), name.getText().toString());
						refresh();
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}
}
