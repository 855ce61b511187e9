/*
 * Reads two layout values from resources, so they follow the device's resource qualifiers.
 */
package com.cyralor.shahihbukhariarabdanterjemahanlengkap;

import android.content.Context;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    // Whether grids fit their column count to their width
    static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    // The width in pixels that a grid's given column count is meant for
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize rounds the dimension to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
