/*
 * Helpers that read theme values: an attribute's resource id from a context's theme, a new theme
 * built from one style, and a theme's primary text colour.
 */
package com.za2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme attribute look-ups.
 */
public class AndromoUtils {
    /**
     * The resource an attribute of the context's theme points at, 0 when it is not set.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getThemeColor(Resources.Theme theme) {
        // The TypedArray must be recycled once read; the finally does so even when getColor
        // throws.
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // 0xdfffffff is what comes back when the theme sets no textColorPrimary.
            return values.getColor(0, 0xdfffffff);
        } finally {
            values.recycle();
        }
    }
}
