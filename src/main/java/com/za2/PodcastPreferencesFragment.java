/*
 * Shows the preference screen built from the preferences XML resource and keeps each list
 * preference's summary set to the label of its chosen entry. The play-mode summary is set directly
 * in onResume, and the fragment then registers itself as a listener on the default shared
 * preferences. onPause unregisters it. While the listener is registered, any change to a list
 * preference on this screen rewrites that preference's summary. Changes made while the fragment is
 * paused are not shown until the next onResume, and then only for the play-mode preference.
 */
package com.za2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * PodcastPreferencesFragment - onPause() unregisters OnSharedPreferenceChangeListener.
 *                              onResume() registers OnSharedPreferenceChangeListener.
 *                              The onSharedPreferenceChanged() method then checks if a
 *                              preference in this fragment was changed, and updates the
 *                              summary for that preference.
 */
 
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Looked up once in onCreatePreferences and dereferenced in onResume without a null check, so
     * the resource must contain a preference with this key.
     */
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    public void onPause() {
        super.onPause();

        // This unregisters the OnSharedPreferenceChangeListener
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public void onResume() {
        super.onResume();
        // getEntry gives the label that matches the stored value, and calling toString on it
        // requires that the stored value matches one of the list's entries.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // This registers the OnSharedPreferenceChangeListener
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference finds nothing for keys that are not on this screen, and instanceof is
        // false for null, so changes to other keys are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the readable entry label rather than the stored value.
            pref.setSummary(listPref.getEntry());
        }

    }
}
