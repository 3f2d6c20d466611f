package com.za2;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: banners stay empty and an interstitial
 * goes straight on to what was to follow it.
 */
public class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void showInterstitial(Activity activity, Runnable onClosed) {
        onClosed.run();
    }

    public static void reset() {
    }
}
