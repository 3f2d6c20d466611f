package com.za2;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * PodcastPreferencesFragment - onPause() unregisters OnSharedPreferenceChangeListener.
 *                              onResume() registers OnSharedPreferenceChangeListener.
 *                              The onSharedPreferenceChanged() method then checks if a
 *                              preference in this fragment was changed, and updates the
 *                              summary for that preference.
 */
 
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    /**
     * Throws until a is set. Otherwise the screen from a.a(d_3, b()) replaces a.c only when it is
     * a different object: the old a.c gets l() first. An identical screen changes nothing and
     * queues no message.
     */
    @Override
    public final void a() {
        if(a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = a.a(d_3, b());
            boolean screenChanged = false;
            if(screen != a.c) {
                if(a.c != null) {
                    a.c.l();
                }

                a.c = screen;
                screenChanged = true;
            }

            // A new screen was set: schedule binding the preferences to the list
            if(screenChanged) {
                if(screen != null) {
                    b = true;
                    // Message 1 is queued only while c is set and none is already pending, so
                    // repeated calls never stack duplicates.
                    if(c && !e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }

        }
        // onResume dereferences this field, so "DEFAULT_PLAY_MODE" must exist on the screen as a
        // ListPreference, or resume throws.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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
        // Refreshes the summary on every resume, since changes made while paused reach no
        // listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        // This registers the OnSharedPreferenceChangeListener
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no matching preference, or non-list preferences, are ignored; only list
        // summaries are refreshed.
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }

    }
}
