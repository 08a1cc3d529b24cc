package com.garvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The filter settings, read from the app's default SharedPreferences under the keys of
 * xml/preferences. The lists and the password are saved under keys of their own.
 */
public class Preference {
	/**
	 * There is one per process. setContext must be called before any load or save.
	 */
	private static Preference instance;

	// In the order of the category checkboxes; WebCategories.getGid gives the index.
	private static final String[] CATEGORY_KEYS = { "selectSecurity", "selectAdult", "selectAbortion",
			"selectWeapon", "selectGame", "selectProxy", "selectSpam", "selectBandwidth", "selectSocial" };

	private Context context;
	public String homepage;
	// Changed in place, so that a caller holding a list sees every reload.
	public final Set<String> blacklist = new HashSet<String>();
	public final Set<String> whitelist = new HashSet<String>();
	/**
	 * Indexed in the order of CATEGORY_KEYS.
	 */
	public boolean[] blockedCategories = new boolean[CATEGORY_KEYS.length];
	public boolean blockEverything;
	public boolean safeSearch;
	public String admin_password;

	public static synchronized Preference getInstance() {
		if (instance == null)
			instance = new Preference();
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void loadFromSharedPreferences() {
		// With readAgain false the defaults from xml/preferences are written only once, so they
		// never overwrite saved changes.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		SharedPreferences prefs = prefs();
		homepage = prefs.getString("homepage", null);
		blockEverything = prefs.getBoolean("blockEverything", false);
		safeSearch = prefs.getBoolean("safeSearch", false);
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
			blockedCategories[i] = prefs.getBoolean(CATEGORY_KEYS[i], false);
		// Clearing and refilling keeps the same set objects that callers hold.
		blacklist.clear();
		// The set returned by getStringSet must not be changed, so its contents are copied in.
		blacklist.addAll(prefs.getStringSet("blacklist", new HashSet<String>()));
		whitelist.clear();
		whitelist.addAll(prefs.getStringSet("whitelist", new HashSet<String>()));
		admin_password = prefs.getString("admin_password", null);
	}

	public void saveListsToSharedPreferences() {
		// Copies go to the editor, and commit writes them before returning.
		prefs().edit().putStringSet("blacklist", new HashSet<String>(blacklist))
				.putStringSet("whitelist", new HashSet<String>(whitelist)).commit();
	}

	public void savePasswordToSharedPreferences(String password) {
		// The field changes too, so checks see the new password without a reload.
		admin_password = password;
		prefs().edit().putString("admin_password", password).commit();
	}

	// One letter a category, 1 where it is blocked; "all" while everything is blocked.
	public String getCategorySetting() {
		// e.g. only adult and social blocked gives "010000001".
		if (blockEverything)
			return "all";
		StringBuilder setting = new StringBuilder();
		for (boolean blocked : blockedCategories)
			setting.append(blocked ? '1' : '0');
		return setting.toString();
	}
}
