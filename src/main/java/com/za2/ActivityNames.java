package com.za2;

import android.content.Context;

/**
 * Names of the app and of its screens.
 */
public class ActivityNames {
    public static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * The theme's primary colour.
     */
    public static int getThemeColor(Context context) {
        int colorRes = AndromoUtils.resolveAttr(context, R.attr.colorPrimary);
        return (colorRes != 0 ? context.getResources().getColor(colorRes) : -1);
    }

    /**
     * The class name at that index of the screens' parent classes, "" for any other index.
     */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return (index >= 0 && index < names.length ? names[index] : "");
    }
}
