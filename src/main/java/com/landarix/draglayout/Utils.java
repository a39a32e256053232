/*
 * Holds static conversions only; dp2px multiplies by the screen density, then rounds.
 */
package com.landarix.draglayout;

import android.content.Context;

/**
 * Unit helpers for the drag layout.
 */
public class Utils {

    /** Converts dp to whole pixels, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 11 dp at density 2.75 is 30.25 + 0.5, which truncates to 30.
        return (int) (dp * density + 0.5f);
    }
}
