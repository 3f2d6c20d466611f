/*
 * Holds an activity and an intent and, when run, starts that intent from that activity, so a
 * launch can be handed as a Runnable to code that runs it later.
 */
package com.za2;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, as after an interstitial ad has closed.
 */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
