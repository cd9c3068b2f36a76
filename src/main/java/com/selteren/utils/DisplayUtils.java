package com.selteren.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Static helpers for screen sizes and unit conversion.
 */
public final class DisplayUtils {
    private DisplayUtils() {
        throw new AssertionError();
    }

    /**
     * Converts density independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Same conversion as {@link #dpToPx(Context, float)}, for whole dips.
     */
    public static int convertDipToPixel(Context context, int dip) {
        return dpToPx(context, dip);
    }

    /**
     * Returns true on small screens whose shorter side has at most 320 pixels.
     */
    public static boolean has320Screen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) <= 320;
    }

    public static boolean isInLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
