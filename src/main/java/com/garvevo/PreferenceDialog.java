/*
 * Builds the settings screen from an XML resource and keeps the app-wide Preference singleton in
 * step with it. While the screen exists, every saved setting reloads the singleton. Ticking the
 * block-everything checkbox disables the category choices and the blacklist chooser. The blacklist
 * and whitelist choosers list the current entries: picking one removes it, and picking "All
 * entries" clears the whole list after a Yes/No dialog. Each removal is saved and the choosers are
 * rebuilt. The password entry opens a child activity, and the password it returns is saved.
 */
package com.garvevo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.Set;

public class PreferenceDialog extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, android.preference.Preference.OnPreferenceChangeListener {
	android.preference.Preference blockEverythingPref;
	android.preference.Preference passwordPref;
	/**
	 * Request code for the password activity, matched again in onActivityResult.
	 */
	public static final int SHOW_CHANGEADMINPASSWORD = 1;
	public static final int BLOCKEVERYTHING = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered on the application-wide defaults, until this screen is destroyed, so every
		// saved change reloads the shared Preference singleton.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);

		addPreferencesFromResource(R.xml.preferences);

		populateList();

		blockEverythingPref = findPreference("blockEverything");
		// Applies the stored checkbox state when the screen first opens.
		disableSelectionIfBlockEverything(blockEverythingPref);
		blockEverythingPref
				.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(android.preference.Preference preference) {
						// The checkbox has already toggled when this listener runs, so isChecked
						// gives the new state.
						disableSelectionIfBlockEverything(preference);
						return true;
					}
				});

		// Show dialog box for changing admin password
		passwordPref = findPreference("password");
		passwordPref
				.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(android.preference.Preference preference) {
						Intent showChangeAdminPassword = new Intent(
								PreferenceDialog.this,
								ChangeAdminPassword.class);
						startActivityForResult(showChangeAdminPassword,
								SHOW_CHANGEADMINPASSWORD);

						return true;
					}
				});
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	private void disableSelectionIfBlockEverything(android.preference.Preference blockEverythingPref) {
		boolean categoriesEnabled = true;
		// Only works when the preference passed in is a CheckBoxPreference; anything else fails
		// the cast.
		if (((CheckBoxPreference)blockEverythingPref).isChecked()) {
			categoriesEnabled = false;
		}
        
        findPreference("selectSecurity").setEnabled(categoriesEnabled);
        findPreference("selectAdult").setEnabled(categoriesEnabled);
        findPreference("selectAbortion").setEnabled(categoriesEnabled);
        findPreference("selectWeapon").setEnabled(categoriesEnabled);
        findPreference("selectGame").setEnabled(categoriesEnabled);
        findPreference("selectProxy").setEnabled(categoriesEnabled);
        findPreference("selectSpam").setEnabled(categoriesEnabled);
        findPreference("selectBandwidth").setEnabled(categoriesEnabled);
        findPreference("selectSocial").setEnabled(categoriesEnabled);
        // The blacklist chooser follows the checkbox, but the whitelist chooser always stays
        // enabled.
        findPreference("blacklist_choice").setEnabled(categoriesEnabled);
    }

	/**
	 * Rebuilds both choosers from the singleton's current sets, so it must run again after any
	 * change to them.
	 */
	private void populateList() {
		ListPreference lp = (ListPreference)findPreference("blacklist_choice");
		String[] strArray;
		int i = 0;
		// The "All entries" item is added only when there are at least two entries. For example,
		// three blacklist entries give a four-slot array with "All entries" at index 0 and the
		// entries at 1 to 3. A single entry gives a one-slot array, and an empty set gives no
		// items.
		if ( Preference.getInstance().blacklist.size() > 1 ) {
			strArray = new String[Preference.getInstance().blacklist.size() + 1];
			strArray[0] = "All entries"; // Special keyword will trigger erase all
			i ++;
		}
		else {
			strArray = new String[Preference.getInstance().blacklist.size()];
		}
		for (String str: Preference.getInstance().blacklist) {
		     strArray[i] = str;
		     i ++;
		}
		lp.setEntries(strArray);
		lp.setEntryValues(strArray);
		// Clears the chosen value so that no entry shows as selected after the rebuild.
		lp.setValue(null);
		lp.setOnPreferenceChangeListener(this);

		lp = (ListPreference)findPreference("whitelist_choice");
		i = 0;
		if ( Preference.getInstance().whitelist.size() > 1 ) {
			strArray = new String[Preference.getInstance().whitelist.size() + 1];
			strArray[0] = "All entries"; // Special keyword will trigger erase all
			i ++;
		}
		else {
			strArray = new String[Preference.getInstance().whitelist.size()];
		}
		for (String str: Preference.getInstance().whitelist) {
		     strArray[i] = str;
		     i ++;
		}
		lp.setEntries(strArray);
		lp.setEntryValues(strArray);
		lp.setValue(null);
		lp.setOnPreferenceChangeListener(this);
	}

	/**
	 * Clears the given set in place; callers pass the singleton's own set, so the change is
	 * visible to Preference before it is saved.
	 */
	private void confirm(String listName, final Set<String> listToClear) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.confirm));
		ad.setMessage(getString(R.string.confirm_erase_list) + " " + listName + "?");

		ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int sumthin) {
				// Erase list
				listToClear.clear();
				Preference.getInstance().saveListsToSharedPreferences();
				// Saves and rebuilds only after Yes; No leaves both lists untouched.
				populateList();
			}
		});

		ad.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int sumthin) {
				// Do nothing
			}
		});

		ad.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Reload so that the changed values are picked up again
		Preference.getInstance().loadFromSharedPreferences();
	}

	@Override
	public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
		// Tells the two choosers apart by comparing object identity with the preferences looked up
		// by key.
		if ( preference == findPreference("blacklist_choice") ) {
			if ( newValue != null ) {
				// Must match the literal added in populateList; a real entry with that exact text
				// would also clear the list.
				if ( newValue.equals("All entries") ) {
					confirm(getString(R.string.blacklist), Preference.getInstance().blacklist);
				}
				else {
					Preference.getInstance().blacklist.remove(newValue);
				}
			}
		}
		else if ( preference == findPreference("whitelist_choice") ) {
			if ( newValue != null ) {
				if ( newValue.equals("All entries") ) {
					confirm(getString(R.string.whitelist), Preference.getInstance().whitelist);
				}
				else {
					Preference.getInstance().whitelist.remove(newValue);
				}
			}
		}

		
		// Also runs when "All entries" was picked, before the dialog is answered, so the lists are
		// saved and rebuilt unchanged at that point.
		Preference.getInstance().saveListsToSharedPreferences();
		populateList();
		
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case SHOW_CHANGEADMINPASSWORD:
			if (resultCode == RESULT_OK) {
				// Reads the same "admin_password" extra key that VerifyAdminPassword uses for its
				// result.
				String password = data.getStringExtra("admin_password");
				Preference.getInstance().savePasswordToSharedPreferences(password);
			}
			break;
		default:
			break;
		}
	}
}
