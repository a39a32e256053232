/*
 * Converts dp to pixels using the screen density.
 */
package com.landarix.mprinter.widget.indicator.builder

import android.content.Context

object UIUtil {
    /** dp to px, rounded to the nearest pixel. */
    @JvmStatic
    fun dip2px(context: Context, dpValue: Double): Int {
        val density = context.resources.displayMetrics.density
        // For example, 3 dp at density 1.5 gives 4.5 + 0.5, truncated to 5.
        return (dpValue * density + 0.5).toInt()
    }
}
