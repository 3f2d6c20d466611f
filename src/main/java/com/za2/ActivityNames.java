/*
 * Static look-ups of app resources: the app name string, the theme's primary colour attribute and
 * one entry of the screens' parent class name array.
 */
package com.za2;

import android.content.Context;
import android.util.TypedValue;

/**
 * Names of the app and of its screens.
 */
public class ActivityNames {
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * The theme's primary colour, -1 when the theme sets none.
     */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the attribute is followed through references, so value.data holds
        // the final colour rather than a reference.
        return (context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1);
    }

    /**
     * The class name at that index of the screens' parent classes, "" for any other index.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside 0 to length - 1, negative ones included, gives "" instead of throwing;
        // with three names, index 3 gives "".
        return (index >= 0 && index < names.length ? names[index] : "");
    }
}
