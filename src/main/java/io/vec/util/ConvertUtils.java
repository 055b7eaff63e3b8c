/*
 * Converts dp to pixels with TypedValue and the display metrics, rounding to the nearest pixel.
 * E.g. 48 dp at density 2.0 gives 96.
 */
package io.vec.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * Density-independent pixels to pixels on this screen, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
