package com.galvolix.kumpulanlaguminang;

import android.content.Context;

/**
 * App-wide values read from resources.
 */
final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The theme's primary color.
     */
    static int getThemeColor(final Context context) {
        return ThemeAttrs.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's name; the color it may be shown in does not change it.
     */
    static String getAppName(final Context context, final int themeColor) {
        return context.getString(R.string.app_name);
    }
}
