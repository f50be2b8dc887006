package com.syletra.com;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Reads the screen's size class and its shorter side in pixels from the context's current
 * resources, with no state kept between calls.
 */
public final class DisplayUtils {
    /**
     * True for a screen whose configured size is large or larger.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so this also counts xlarge screens.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels when held upright, that is its shorter side, so that a list in
     * landscape can be wider than it.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
