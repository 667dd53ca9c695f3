package com.galvolix.kumpulanlaguminang;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads nothing and shows nothing, so
 * the ad container stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadInto(final Activity activity, final LinearLayout container) {
    }

    static void refresh() {
    }
}
