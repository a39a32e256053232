/*
 * Converts density-independent pixels to device pixels.
 */
package com.landarix.mprinter.utils;

import android.content.Context;

/**
 * dp / px conversion against the context's display density.
 */
public class DensityUtil {

    /** dp to whole pixels, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 10 dp at density 2.75 gives 27.5 + 0.5, which becomes
        // 28.
        return (int) (dpValue * scale + 0.5f);
    }
}
