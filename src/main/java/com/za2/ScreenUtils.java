/*
 * Reads the screen size class and width from the current configuration and display metrics.
 */
package com.za2;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size facts for layouts.
 */
public class ScreenUtils {
    /**
     * Large and extra large screens, tablets mostly.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small through normal and large to extra large, so this
        // takes large and extra large; undefined (0) counts as not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels, in its current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
