/*
 * Drives admin mode through Robolectric. Choosing Admin starts one of three password screens for a
 * result, and the helpers fill that screen's fields, press OK and pass its result back to the
 * Browser by hand with receiveResult. The tests then check the toasts for rejected entries and the
 * menu titles before and after entry. They also check that the PreferenceDialog settings screen
 * changes the filter, the site lists and the password held by the shared Preference singleton.
 * Several tests rely on enterAdmin storing the password "pw".
 */
package com.garvevo;

import static com.garvevo.BrowserTest.blocked;
import static com.garvevo.BrowserTest.click;
import static com.garvevo.BrowserTest.loaded;
import static com.garvevo.BrowserTest.menu;
import static com.garvevo.BrowserTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Admin mode, its menu and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
  ActivityController<Browser> controller;
  Browser browser;

  @Before
  public void start() {
    // setup takes the activity through create, start and resume, so its views and menu exist
    // before a test uses them.
    controller = Robolectric.buildActivity(Browser.class).setup();
    browser = controller.get();
  }

  // Chooses Admin in the menu and answers the password screen that it opens with the given entries.
  static <T extends Activity> T admin(Browser browser, Class<T> screen, String... entries) {
    // Which password screen opens depends on whether a password is stored. The caller names the
    // screen it expects, and the assert fails on any other.
    menu(browser).findMenuItem("Admin").click();
    ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    return answer(browser, started.intent, screen, entries);
  }

  // Types the entries into the password screen's fields and presses OK; its result goes back.
  static <T extends Activity> T answer(Activity caller, Intent intent, Class<T> screen, String... entries) {
    // A new screen is built from the same intent on each call, so repeated answers start with
    // fresh fields.
    T activity = Robolectric.buildActivity(screen, intent).setup().get();
    // Each array lists the screen's fields in the order the entries fill them, and its last id is
    // the OK button, which is pressed after the entries are typed.
    int[] fields = screen == NewAdminPassword.class
        ? new int[] {R.id.newadmin_password, R.id.newadmin_confirmpassword, R.id.newadmin_password_ok}
        : screen == ChangeAdminPassword.class
        ? new int[] {R.id.changepassword_originalpassword, R.id.changepassword_password,
            R.id.changepassword_confirmpassword, R.id.changepassword_password_ok}
        : new int[] {R.id.verifyadmin_password, R.id.verifyadmin_password_ok};
    // With fewer entries than fields, the remaining fields keep whatever text the layout gives
    // them.
    for (int i = 0; i < entries.length; i++)
      ((EditText) activity.findViewById(fields[i])).setText(entries[i]);
    activity.findViewById(fields[fields.length - 1]).performClick();
    // Only an accepted entry finishes the screen and passes its result back. A rejected one leaves
    // the screen open, and the caller gets nothing.
    if (activity.isFinishing())
      shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    return activity;
  }

  static void enterAdmin(Browser browser) {
    Preference.getInstance().savePasswordToSharedPreferences("pw");
    admin(browser, VerifyAdminPassword.class, "pw");
  }

  static void assertMenu(Browser browser, String... titles) {
    RoboMenu menu = menu(browser);
    // Titles are compared in order and in number, so an extra or moved menu item fails the test.
    String[] shown = new String[menu.size()];
    for (int i = 0; i < shown.length; i++)
      shown[i] = menu.getItem(i).getTitle().toString();
    assertEquals(Arrays.asList(titles), Arrays.asList(shown));
  }

  @Test
  public void firstAdminSetsThePassword() {
    // With no stored password, Admin must open NewAdminPassword and not the verify screen.
    assertNull(Preference.getInstance().admin_password);
    // Empty entries, and later mismatched ones, keep the screen open. That is why the menu still
    // ends with Admin at the next check.
    assertFalse(admin(browser, NewAdminPassword.class, "", "").isFinishing());
    assertEquals("The password cannot be empty", ShadowToast.getTextOfLatestToast());
    assertFalse(admin(browser, NewAdminPassword.class, "one", "two").isFinishing());
    assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
    assertMenu(browser, "Forward", "Home", "Bookmarks", "Downloads", "Admin");

    // Once matching entries are accepted, the password is stored, and Admin gives way to Settings,
    // the list and history items and Exit admin.
    admin(browser, NewAdminPassword.class, "secret", "secret");
    assertEquals("secret", Preference.getInstance().admin_password);
    assertMenu(browser, "Forward", "Home", "Bookmarks", "Downloads",
        "Settings", "Add to blacklist", "Clear history", "Exit admin");
  }

  @Test
  public void adminAsksForThePassword() {
    Preference.getInstance().savePasswordToSharedPreferences("secret");
    // A wrong password returns no result, so Admin stays in the menu.
    admin(browser, VerifyAdminPassword.class, "wrong");
    assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
    assertNotNull(menu(browser).findMenuItem("Admin"));

    admin(browser, VerifyAdminPassword.class, "secret");
    // Exit admin brings the Admin item back.
    menu(browser).findMenuItem("Exit admin").click();
    assertNotNull(menu(browser).findMenuItem("Admin"));
  }

  @Test
  public void settingsChangeTheFilter() {
    // The settings screen is built on its own. It reaches the filter only through the Preference
    // singleton that the Browser also reads.
    PreferenceDialog settings = Robolectric.buildActivity(PreferenceDialog.class).setup().get();
    CheckBoxPreference everything = (CheckBoxPreference) settings.findPreference("blockEverything");
    // Two clicks turn blockEverything on and then off again. While it is on, the category and
    // blacklist preferences are disabled.
    everything.performClick(settings.getPreferenceScreen());
    assertFalse(settings.findPreference("selectSocial").isEnabled());
    assertFalse(settings.findPreference("blacklist_choice").isEnabled());
    everything.performClick(settings.getPreferenceScreen());
    assertTrue(settings.findPreference("selectSocial").isEnabled());

    settings.findPreference("selectSocial").performClick(settings.getPreferenceScreen());
    // 8 is the index of the social group in WebCategories, so facebook.com is expected to give
    // BrowserTest.blocked's result for that group.
    assertEquals(blocked("http://facebook.com", 8), search(controller, "facebook.com"));

    ((CheckBoxPreference) settings.findPreference("safeSearch")).setChecked(false);
    // With safeSearch off, the typed words are expected to become a Google search URL, with the
    // space encoded as %20.
    assertEquals("http://www.google.com/search?q=red%20cats", search(controller, "red cats"));
    ((EditTextPreference) settings.findPreference("homepage")).setText("https://example.org/home");
    menu(browser).findMenuItem("Home").click();
    assertEquals("https://example.org/home", loaded(browser));
  }

  // Opens the list's dialog and taps the entry.
  static void pick(PreferenceDialog settings, ListPreference list, String entry) {
    list.performClick(settings.getPreferenceScreen());
    // The looper is run once so the list's dialog is shown before it is read, and once more after
    // the tap so the choice's handlers run.
    shadowOf(Looper.getMainLooper()).idle();
    // The position is the entry's index in the list's own entries, which is the row the dialog
    // shows it in.
    int position = Arrays.asList(list.getEntries()).indexOf(entry);
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void settingsRemoveListEntries() {
    Preference.getInstance().blacklist.addAll(Arrays.asList("a.example", "b.example", "c.example"));
    Preference.getInstance().whitelist.add("d.example");
    PreferenceDialog settings = Robolectric.buildActivity(PreferenceDialog.class).setup().get();
    ListPreference blacklist = (ListPreference) settings.findPreference("blacklist_choice");
    ListPreference whitelist = (ListPreference) settings.findPreference("whitelist_choice");
    // The three blacklist domains plus an "All entries" choice make four. The single whitelist
    // domain is shown alone.
    assertEquals(4, blacklist.getEntries().length);
    assertEquals(Arrays.asList("d.example"), Arrays.asList(whitelist.getEntries()));

    // Picking one domain removes it at once, which leaves a.example, c.example and All entries.
    pick(settings, blacklist, "b.example");
    assertEquals(3, blacklist.getEntries().length);
    pick(settings, blacklist, "All entries");
    // All entries asks before removing anything, so two domains remain until the positive button
    // is pressed.
    assertEquals(2, Preference.getInstance().blacklist.size());
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(Preference.getInstance().blacklist.isEmpty());
    pick(settings, whitelist, "d.example");

    // Reloading from SharedPreferences shows that the removals were saved and not only changed in
    // memory.
    Preference.getInstance().loadFromSharedPreferences();
    assertTrue(Preference.getInstance().blacklist.isEmpty());
    assertTrue(Preference.getInstance().whitelist.isEmpty());
  }

  @Test
  public void settingsChangeThePassword() {
    enterAdmin(browser);
    PreferenceDialog settings = Robolectric.buildActivity(PreferenceDialog.class).setup().get();
    settings.findPreference("password").performClick(settings.getPreferenceScreen());
    // The password preference starts ChangeAdminPassword for a result. The same intent is answered
    // on each try.
    Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;

    answer(settings, change, ChangeAdminPassword.class, "wrong", "new", "new");
    assertEquals("Wrong original password", ShadowToast.getTextOfLatestToast());
    answer(settings, change, ChangeAdminPassword.class, "pw", "", "");
    assertEquals("The new password cannot be empty", ShadowToast.getTextOfLatestToast());
    answer(settings, change, ChangeAdminPassword.class, "pw", "new", "old");
    assertEquals("The new passwords do not match", ShadowToast.getTextOfLatestToast());
    // None of the three rejected tries changes the stored password.
    assertEquals("pw", Preference.getInstance().admin_password);

    // The accepted change goes back to the settings screen. Leaving admin mode and entering again
    // with "new" then shows that it was stored.
    answer(settings, change, ChangeAdminPassword.class, "pw", "new", "new");
    menu(browser).findMenuItem("Exit admin").click();
    admin(browser, VerifyAdminPassword.class, "new");
    assertNotNull(menu(browser).findMenuItem("Exit admin"));
  }

  @Test
  public void adminListsSiteFromTheMenuAndKeepsThem() {
    enterAdmin(browser);
    search(controller, "www.example.org/page");
    menu(browser).findMenuItem("Add to blacklist").click();
    assertEquals(blocked("http://www.example.org/page", -2), loaded(browser));

    search(controller, "adult.example/a?b=1&c=2");
    menu(browser).findMenuItem("Add to whitelist").click();
    assertEquals("http://adult.example/a?b=1&c=2", loaded(browser));

    // The in-memory sets are cleared and a new Browser is built. Both domains coming back shows
    // that they were saved.
    Preference.getInstance().blacklist.clear();
    Preference.getInstance().whitelist.clear();
    Robolectric.buildActivity(Browser.class).setup();
    assertEquals(Arrays.asList("example.org"), Arrays.asList(Preference.getInstance().blacklist.toArray()));
    assertEquals(Arrays.asList("adult.example"), Arrays.asList(Preference.getInstance().whitelist.toArray()));
  }

  @Test
  public void clearHistoryAsksFirst() {
    enterAdmin(browser);
    Browser.db.clearHistory();
    // With an empty history, the Clear history item is disabled.
    assertFalse(menu(browser).findMenuItem("Clear history").isEnabled());
    search(controller, "example.org");
    menu(browser).findMenuItem("Clear history").click();
    // The item only asks first, so the one visited page stays counted until the positive button is
    // pressed.
    assertEquals(1, Browser.db.getHistoryCount());
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals(0, Browser.db.getHistoryCount());
  }
}
