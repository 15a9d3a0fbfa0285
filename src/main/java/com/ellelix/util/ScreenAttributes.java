/*
 * Reads the display metrics once, when the object is built, and keeps only the screen width in dp.
 */
package com.ellelix.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the screen that an activity is shown on.
 */
public class ScreenAttributes {
    private final int widthDp;

    public ScreenAttributes(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.625 gives 411.4, which rounds to 411.
        widthDp = Math.round(metrics.widthPixels / metrics.density);
    }

    /** Screen width in dp. */
    public int getWidth() {
        return widthDp;
    }
}
