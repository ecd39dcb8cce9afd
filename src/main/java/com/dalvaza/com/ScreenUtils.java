/*
 * Screen helpers that read the context's resources: a tablet test on the smallest width, and the
 * display's smaller side in pixels.
 */
package com.dalvaza.com;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True when the smallest screen width is 600dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's width in pixels in its default (portrait) orientation: its smaller side. */
    public static int getDefaultScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side does not change with rotation; a 1920 by 1080 display gives 1080 in
        // landscape, the same as in portrait.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
