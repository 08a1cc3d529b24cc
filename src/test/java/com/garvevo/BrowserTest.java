/*
 * Drives the Browser activity under Robolectric and checks the URL its WebView was last told to
 * load. Each filter verdict is read through loaded(). start() builds a fresh activity before each
 * test. search() delivers typed text through onNewIntent, client() reaches the WebViewClient used
 * for followed links, and menu() and click() drive options items and dialog buttons. Several tests
 * change the shared Preference singleton partway through, so each assertion depends on the
 * settings made by the lines above it.
 */
package com.garvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browsing through the filter, as Browser joins the parts. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  // The block page that the filter loads in place of the given address.
  static String blocked(String url, int cid) {
    return "http://block.webfilter.example/blocked?url=" + Uri.encode(url) + "&cid=" + cid + "&appid=garvevo-android";
  }

  /**
   * Kept so that tests can push new intents into the same running activity, as search() does.
   */
  ActivityController<Browser> controller;
  Browser browser;

  @Before
  public void start() {
    // setup() takes the activity through create, start and resume, so the first load has already
    // happened before any test body runs.
    controller = Robolectric.buildActivity(Browser.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    browser = controller.get();
  }

  static String loaded(Browser browser) {
    // Reads the shadow's record of the last loadUrl call, not a network fetch. A blocked address
    // therefore shows up here as its block page URL.
    return shadowOf(browser.webview).getLastLoadedUrl();
  }

  // What the search dialog hands Browser when the user types text and presses go.
  static String search(ActivityController<Browser> controller, String text) {
    // newIntent hands the intent to the live activity's onNewIntent, the path a search result
    // takes. The value returned is whatever that handling loaded last.
    controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
    return loaded(controller.get());
  }

  static RoboMenu menu(Browser browser) {
    RoboMenu menu = new RoboMenu(browser);
    // Only onPrepareOptionsMenu runs on the fresh menu, so findMenuItem finds an item by title
    // only if Browser adds it there.
    browser.onPrepareOptionsMenu(menu);
    return menu;
  }

  static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idling the main looper runs pending main-thread work, such as the dialog's button handling,
    // before the caller checks its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static WebViewClient client(Browser browser) {
    return shadowOf(browser.webview).getWebViewClient();
  }

  @Test
  public void startLoadsTheHomepage() {
    // Whatever homepage is configured, it must be https and must appear both in the address bar
    // and as the first load.
    String homepage = Preference.getInstance().homepage;
    assertTrue(homepage.startsWith("https://"));
    assertEquals(homepage, browser.urlText.getText().toString());
    assertEquals(homepage, loaded(browser));
  }

  @Test
  public void typedAddressesGoThroughTheFilter() {
    browser.urlText.performClick(); // opens search without failing

    assertEquals("http://wikipedia.org/wiki/Cat", search(controller, "wikipedia.org/wiki/Cat"));
    assertEquals(blocked("http://adult.example/", 1),
        search(controller, "adult.example/"));
    assertEquals("http://www.facebook.com", search(controller, "www.facebook.com"));

    Preference prefs = Preference.getInstance();
    prefs.blockEverything = true;
    assertEquals(blocked("http://www.facebook.com", 8),
        search(controller, "www.facebook.com"));
    prefs.whitelist.add("facebook.com");
    assertEquals("http://www.facebook.com", search(controller, "www.facebook.com"));

    prefs.blockEverything = false;
    prefs.blacklist.add("example.org");
    assertEquals(blocked("http://www.example.org/a", -2),
        search(controller, "http://www.example.org/a"));

    // Text that is not an address becomes a Google search with the space encoded as %20.
    // safeSearch appends safe=strict.
    prefs.safeSearch = true;
    assertEquals("http://www.google.com/search?q=red%20cats&safe=strict", search(controller, "red cats"));
  }

  @Test
  public void filterRules() {
    // A subdomain of a blocked host gets the same cid 1, and whitelisting the parent domain
    // overrides that block.
    assertEquals(blocked("http://news.adult.example/", 1),
        search(controller, "news.adult.example/"));
    Preference.getInstance().whitelist.add("adult.example");
    assertEquals("http://www.adult.example/", search(controller, "www.adult.example/"));

    // Even with blockEverything on, wikipedia.org, a file: URL and an address with a port are
    // expected to load unchanged. A tel: address loads nothing and starts ACTION_DIAL instead.
    Preference.getInstance().blockEverything = true;
    assertEquals("http://wikipedia.org", search(controller, "wikipedia.org"));
    assertEquals("file:///sdcard/page.html", search(controller, "file:///sdcard/page.html"));
    assertEquals("http://example.org:8080/", search(controller, "example.org:8080/"));
    search(controller, "tel:5551234");
    assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
  }

  @Test
  public void followedLinksGoThroughTheFilter() {
    WebViewClient client = client(browser);
    WebView view = browser.webview;
    // A true return means Browser loads the filtered URL itself instead of letting the WebView
    // follow the link.
    assertTrue(client.shouldOverrideUrlLoading(view, "http://adult.example/x"));
    assertEquals(blocked("http://adult.example/x", 1), loaded(browser));
    // Following the block page's own URL must not wrap it into a second block page, so the last
    // load stays the same.
    client.shouldOverrideUrlLoading(view, blocked("http://adult.example/x", 1));
    assertEquals(blocked("http://adult.example/x", 1), loaded(browser));
    // Once the block page finishes, the address bar shows the original address taken from its url
    // parameter, not the block page URL.
    client.onPageFinished(view, loaded(browser));
    assertEquals("http://adult.example/x", browser.urlText.getText().toString());
    client.shouldOverrideUrlLoading(view, "https://m.facebook.com/home");
    assertEquals("https://m.facebook.com/home", loaded(browser));
    // The same link that just passed is blocked with cid 8 once blockEverything is set, so the
    // settings are read on every link rather than once.
    Preference.getInstance().blockEverything = true;
    client.shouldOverrideUrlLoading(view, "https://m.facebook.com/home");
    assertEquals(blocked("https://m.facebook.com/home", 8), loaded(browser));
    Preference.getInstance().blacklist.add("fakewebfilter.example");
    client.shouldOverrideUrlLoading(view, "http://fakewebfilter.example/");
    assertEquals(blocked("http://fakewebfilter.example/", -2), loaded(browser));

    // Safe search adds one parameter per engine: safe=strict for Google, adlt=strict for Bing and
    // vm=r for Yahoo. Each is joined with & because every URL here already has a query.
    Preference.getInstance().safeSearch = true;
    client.shouldOverrideUrlLoading(view, "https://www.google.com/search?q=a");
    assertEquals("https://www.google.com/search?q=a&safe=strict", loaded(browser));
    client.shouldOverrideUrlLoading(view, "https://www.bing.com/search?q=a");
    assertEquals("https://www.bing.com/search?q=a&adlt=strict", loaded(browser));
    client.shouldOverrideUrlLoading(view, "https://search.yahoo.com/search?p=a");
    assertEquals("https://search.yahoo.com/search?p=a&vm=r", loaded(browser));

    // A tel: link leaves the WebView and starts ACTION_DIAL carrying the same URI as data.
    client.shouldOverrideUrlLoading(view, "tel:5551234");
    Intent dial = shadowOf(browser).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5551234", dial.getDataString());
  }

  @Test
  public void linksFromOtherAppsGoThroughTheFilter() {
    // A VIEW intent from another app is filtered even when it reaches an already running activity,
    // here with cid 0.
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://phishing.example/login")));
    assertEquals(blocked("http://phishing.example/login", 0), loaded(browser));

    // A VIEW intent used to launch a new activity, rather than passed to onNewIntent, is filtered
    // on creation; an allowed address loads as given.
    Browser other = Robolectric.buildActivity(Browser.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.roblox.com/games"))).setup().get();
    assertEquals("https://www.roblox.com/games", loaded(other));
  }

  @Test
  public void historySuggestsAddressesAndLoadsTheChosenOne() {
    search(controller, "en.wikipedia.org/wiki/Cat");
    // The typed text goes in as the selection argument. "WIKI" is upper case while the stored
    // hosts are lower case, so the expected rows appear only if matching ignores case.
    Cursor suggestions = browser.getContentResolver().query(
        Uri.parse("content://com.garvevo.Browser/search_suggest_query"), null, " ?", new String[] {"WIKI"}, null);
    String history = null, topsite = null;
    // The visited host "en.wikipedia.org" comes from history and the bare "wikipedia.org" from the
    // suggested sites. Their ids are kept to build the site URIs below.
    while (suggestions.moveToNext()) {
      String text = suggestions.getString(suggestions.getColumnIndexOrThrow("suggest_text_1"));
      String id = suggestions.getString(suggestions.getColumnIndexOrThrow("suggest_intent_data_id"));
      if (text.equals("en.wikipedia.org")) history = id;
      if (text.equals("wikipedia.org")) topsite = id;
    }
    suggestions.close();

    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.garvevo.Browser/site/" + history)));
    assertEquals("http://en.wikipedia.org/wiki/Cat", loaded(browser));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.garvevo.Browser/site/" + topsite)));
    assertEquals("http://wikipedia.org", loaded(browser));
  }

  @Test
  public void backForwardAndHome() {
    // Two history entries let the back key step back inside the WebView instead of leaving the
    // activity.
    shadowOf(browser.webview).pushEntryToHistory("http://example.org/1");
    shadowOf(browser.webview).pushEntryToHistory("http://example.org/2");
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(browser.webview).getGoBackInvocations());
    menu(browser).findMenuItem("Forward").click();
    assertEquals(1, shadowOf(browser.webview).getGoForwardInvocations());
    menu(browser).findMenuItem("Home").click();
    assertEquals(Preference.getInstance().homepage, loaded(browser));

    // With no history left, back opens a confirmation dialog, and its positive button finishes the
    // activity.
    shadowOf(browser.webview).setCanGoBack(false);
    browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(browser.isFinishing());
  }

  @Test
  public void authenticationErrorsAndLocation() {
    // Arrays let the anonymous handler and the lambda record what they receive, since captured
    // locals must be effectively final.
    final String[] given = new String[2];
    HttpAuthHandler handler = new HttpAuthHandler() {
      @Override
      public void proceed(String username, String password) {
        given[0] = username;
        given[1] = password;
      }
    };
    // The auth request opens a login dialog. Text typed into its two fields reaches
    // handler.proceed when the positive button is clicked.
    client(browser).onReceivedHttpAuthRequest(browser.webview, handler, "intranet.example", "staff");
    AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) login.findViewById(R.id.username_edit)).setText("ann");
    ((EditText) login.findViewById(R.id.password_edit)).setText("secret");
    click(login, DialogInterface.BUTTON_POSITIVE);
    assertEquals("ann", given[0]);
    assertEquals("secret", given[1]);

    // A load error shows its description in a toast, prefixed with "Error: ".
    client(browser).onReceivedError(browser.webview, -2, "host not found", "http://nowhere.example/");
    assertEquals("Error: host not found", ShadowToast.getTextOfLatestToast());

    final Boolean[] allowed = new Boolean[1];
    shadowOf(browser.webview).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://maps.example",
        (origin, allow, remember) -> allowed[0] = allow);
    // Nothing is granted until the user answers the prompt dialog.
    assertNull(allowed[0]);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(allowed[0]);
  }
}
