/*
 * Shows the preferences from R.xml.preferences and listens for shared-preference changes from
 * onCreate until onDestroy. When atlas quality changes, it sets that preference's summary to the
 * label matching the stored value.
 */
package com.melvinor.smurfsandroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	final static String pref_atlas_quality = "pref_atlas_quality";
	final static int pref_atlas_quality_entries = R.array.pref_atlas_quality_entries;
	final static int pref_atlas_quality_values = R.array.pref_atlas_quality_values;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Other keys are ignored; the default string is used when the key has no stored value.
		if (key.equals(pref_atlas_quality)) {
			String preference = sharedPreferences.getString(key, getString(R.string.pref_atlas_quality_default));
			String entry = getEntryForValue(pref_atlas_quality_values, pref_atlas_quality_entries, preference);
			Preference atlasQualityPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			if (atlasQualityPref != null) {
				atlasQualityPref.setSummary(entry);
			}
		}
	}

	/**
	 * Treats the two arrays as parallel: the first index whose value matches picks the label. If
	 * nothing matches, or the entries array is too short, the raw value is returned. For example,
	 * values ["0","1"] with entries ["Low","High"] map "1" to "High" and "2" to "2".
	 */
	String getEntryForValue(int array_values, int array_entries, String value)
	{
		String[] values = getResources().getStringArray(array_values);
		String[] entries = getResources().getStringArray(array_entries);
		for (int i=0; i<values.length; i++) {
			if (values[i].equals(value) && entries.length > i) {
				return entries[i];
			}
		}
		return value;
	}

}
