/*
 * Tests the bookmark star on Browser and the BookmarkListActivity screen. Before each test, a list
 * is built only to read the ids of the saved bookmarks and delete them through Browser.db, so
 * every test starts with no bookmarks. The choose helper stands in for a long press: it hands
 * onContextItemSelected a menu item whose info carries the row's position and id. The row helper
 * reads the name and url columns from the adapter's cursor.
 */
package com.garvevo;

import static com.garvevo.BrowserTest.click;
import static com.garvevo.BrowserTest.client;
import static com.garvevo.BrowserTest.loaded;
import static com.garvevo.BrowserTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bookmark star and the bookmark list. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
  Browser browser;

  @Before
  public void start() {
    browser = Robolectric.buildActivity(Browser.class).setup().get();
    ListAdapter saved = Robolectric.buildActivity(BookmarkListActivity.class).setup().get().getListAdapter();
    // getItemId gives each row's id, which is what deleteBookmark takes.
    for (int i = 0; i < saved.getCount(); i++)
      Browser.db.deleteBookmark(saved.getItemId(i));
  }

  int star() {
    // The star's state is read as the resource id that its current drawable was created from.
    return shadowOf(browser.goStar.getDrawable()).getCreatedFromResId();
  }

  // A long press on the list's row, and the item chosen from the menu that it opens.
  static void choose(BookmarkListActivity list, int item, final int position) {
    final long id = list.getListAdapter().getItemId(position);
    list.onContextItemSelected(new RoboMenuItem(item) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return new AdapterContextMenuInfo(null, position, id);
      }
    });
  }

  static String row(BookmarkListActivity list, int position) {
    Cursor row = (Cursor) list.getListAdapter().getItem(position);
    return row.getString(row.getColumnIndexOrThrow("name")) + " " + row.getString(row.getColumnIndexOrThrow("url"));
  }

  @Test
  public void starAddsAndRemovesTheBookmark() {
    // Finishing a page sets the star from whether that URL is bookmarked.
    client(browser).onPageFinished(browser.webview, "http://example.org/a");
    assertEquals(R.drawable.bookmark_off, star());
    // Each press flips both the drawable and the stored bookmark for the current page.
    browser.goStar.performClick();
    assertEquals(R.drawable.bookmark_on, star());
    assertTrue(Browser.db.bookmarkExists("http://example.org/a"));
    browser.goStar.performClick();
    assertEquals(R.drawable.bookmark_off, star());
    assertFalse(Browser.db.bookmarkExists("http://example.org/a"));

    // A bookmark added straight to the database still lights the star when its page finishes.
    Browser.db.addBookmark("http://example.org/b", "B");
    client(browser).onPageFinished(browser.webview, "http://example.org/b");
    assertEquals(R.drawable.bookmark_on, star());
  }

  @Test
  public void listOpensEditsAndDeletesBookmarks() {
    menu(browser).findMenuItem("Bookmarks").click();
    // The intent that Browser started for the list is reused to build it, so the result can later
    // be returned against that same intent.
    Intent shown = shadowOf(browser).getNextStartedActivityForResult().intent;
    assertEquals(0, Robolectric.buildActivity(BookmarkListActivity.class, shown).setup().get().getListAdapter().getCount());

    Browser.db.addBookmark("http://example.org/a", "A");
    Browser.db.addBookmark("http://example.org/b", "B");
    BookmarkListActivity list = Robolectric.buildActivity(BookmarkListActivity.class, shown).setup().get();
    assertEquals(2, list.getListAdapter().getCount());

    // Item 1 is Edit, on row 0.
    choose(list, 1, 0);
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) edit.findViewById(R.id.bookmark_name_edit)).setText("Cats");
    ((EditText) edit.findViewById(R.id.bookmark_url_edit)).setText("http://cats.example/");
    // OK writes the change and refreshes, so row 0 shows the new name and URL without building the
    // list again.
    click(edit, DialogInterface.BUTTON_POSITIVE);
    assertEquals("Cats http://cats.example/", row(list, 0));

    // Item 2 is Delete, on row 1, which leaves one row.
    choose(list, 2, 1);
    assertEquals(1, list.getListAdapter().getCount());

    // A tap finishes the list with that row's URL. Passing this result to the Browser is expected
    // to load the URL.
    list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
    assertTrue(list.isFinishing());
    shadowOf(browser).receiveResult(shown, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    assertEquals("http://cats.example/", loaded(browser));
  }
}
