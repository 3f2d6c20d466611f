/*
 * An activity that shows the preferences fragment, plus a static reader for the default play mode
 * that screen stores.
 */
package com.za2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

/**
 * Preferences screen: hosts PodcastPreferencesFragment.
 */
public class PodcastPreferences extends AppCompatActivity {
    /**
     * The default play mode chosen on this screen; STREAM until one is chosen.
     */
    static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored text names no PlayMode constant.
        return PlayMode.valueOf(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PodcastPreferencesFragment())
                    .commit();
        }
    }
}
