package com.galvolix.kumpulanlaguminang;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colors and styles from themes.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The style resource that a theme attribute points at, or 0.
     */
    static int getThemeRes(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * A theme made of the given style alone.
     */
    static Resources.Theme getThemeStyle(final Context context, final int styleRes) {
        final Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The style's primary color, or -1 when it has none.
     */
    static int getDefaultColor(final Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, -1);
    }

    /**
     * The style's accent color, or the primary color when it has none.
     */
    static int getAccentColor(final Resources.Theme theme, final int primaryColor) {
        return getColor(theme, R.attr.colorAccent, primaryColor);
    }

    /**
     * A color attribute of the context's theme, or 0 when it has none.
     */
    static int getAttrColor(final Context context, final int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(final Resources.Theme theme, final int attr, final int fallback) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
