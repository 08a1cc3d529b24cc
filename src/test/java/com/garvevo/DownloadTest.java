/*
 * Checks that Browser turns a WebView download into a row inserted into the download provider, and
 * that provider broadcasts and the menu open the downloads view. start() takes the download
 * listener from the WebView shadow and makes sure the public downloads directory exists.
 * download() fires the listener with a fixed user agent, disposition, mime type and length, and
 * enqueued() reads back the last insert. A name clash is settled through a dialog, so those tests
 * click a button before reading the insert.
 */
package com.garvevo;

import static com.garvevo.BrowserTest.click;
import static com.garvevo.BrowserTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Downloads handed to the download provider, and its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  Browser browser;
  DownloadListener listener;
  File downloads;

  @Before
  public void start() {
    browser = Robolectric.buildActivity(Browser.class).setup().get();
    listener = shadowOf(browser.webview).getDownloadListener();
    downloads = Environment.getExternalStoragePublicDirectory(Browser.DIRECTORY_DOWNLOADS);
    // The directory must exist so that tests can create files in it to cause name clashes.
    downloads.mkdirs();
  }

  // The download that the provider was last given.
  ContentValues enqueued() {
    // The shadow resolver only records inserts, so the last record is the one from the most recent
    // download. With no inserts at all, get(-1) throws, and an insert to another URI fails the
    // assertion.
    List<ShadowContentResolver.InsertStatement> inserts = shadowOf(browser.getContentResolver()).getInsertStatements();
    ShadowContentResolver.InsertStatement last = inserts.get(inserts.size() - 1);
    assertEquals(DownloadManager.CONTENT_URI, last.getUri());
    return last.getContentValues();
  }

  void download(String url) {
    listener.onDownloadStart(url, "TestAgent/1.0", "attachment", "application/pdf", 1000);
  }

  @Test
  public void linksReachTheDownloadProvider() {
    // The cookie set for the host must come first among the headers, followed by Host and
    // User-Agent, numbered http_header_0 to http_header_2. The hint is a path in the Download
    // directory named after the URL's last path segment.
    CookieManager.getInstance().setCookie("http://files.example/", "session=42");
    download("http://files.example/docs/report.pdf");
    ContentValues values = enqueued();
    assertEquals("http://files.example/docs/report.pdf", values.getAsString("uri"));
    assertEquals("Cookie: session=42", values.getAsString("http_header_0"));
    assertEquals("Host: files.example", values.getAsString("http_header_1"));
    assertEquals("User-Agent: TestAgent/1.0", values.getAsString("http_header_2"));
    assertEquals("application/pdf", values.getAsString("mimetype"));
    assertEquals("com.garvevo", values.getAsString("notificationpackage"));
    assertTrue(values.getAsString("hint").endsWith("/Download/report.pdf"));

    // An ftp: link adds no insert, which comparing the insert count before and after shows.
    int before = shadowOf(browser.getContentResolver()).getInsertStatements().size();
    download("ftp://files.example/report.pdf");
    assertEquals(before, shadowOf(browser.getContentResolver()).getInsertStatements().size());
  }

  @Test
  public void existingFilesAreOverwrittenOrRenamed() throws Exception {
    File report = new File(downloads, "report.pdf");
    // With report.pdf already present, the positive button deletes it and the download reuses that
    // name.
    report.createNewFile();
    download("https://files.example/report.pdf");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertFalse(report.exists());
    assertTrue(enqueued().getAsString("hint").endsWith("/Download/report.pdf"));

    report.createNewFile();
    // The negative button keeps the file and picks a new name. report_0.pdf is also taken, so
    // numbering goes on to report_1.pdf, with the suffix placed before the extension.
    new File(downloads, "report_0.pdf").createNewFile();
    download("https://files.example/report.pdf");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(report.exists());
    assertTrue(enqueued().getAsString("hint").endsWith("/Download/report_1.pdf"));

    // A name without an extension gets its suffix at the end, giving "notes_0".
    new File(downloads, "notes").createNewFile();
    download("https://files.example/notes");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertTrue(enqueued().getAsString("hint").endsWith("/Download/notes_0"));
  }

  @Test
  public void broadcastsAndMenuShowTheDownloads() {
    // Broadcasts are delivered on the main looper, so it is idled before each check.
    // DOWNLOAD_COMPLETE shows a toast, while a notification click and the Downloads menu item both
    // start VIEW_DOWNLOADS.
    browser.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_COMPLETE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Download complete", ShadowToast.getTextOfLatestToast());

    browser.sendBroadcast(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(browser).getNextStartedActivity().getAction());

    menu(browser).findMenuItem("Downloads").click();
    assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(browser).getNextStartedActivity().getAction());
  }
}
