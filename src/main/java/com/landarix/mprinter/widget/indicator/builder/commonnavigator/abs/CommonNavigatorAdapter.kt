/*
 * Subclasses call notifyDataSetChanged after changing their data to make the attached
 * CommonNavigator rebuild.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs

import android.content.Context

/** Supplies a CommonNavigator with its title views and its indicator. */
abstract class CommonNavigatorAdapter {
    /**
     * Set by CommonNavigator while this is its adapter; when null, notifying does nothing.
     */
    internal var onChanged: (() -> Unit)? = null

    abstract fun getCount(): Int
    abstract fun getTitleView(context: Context, index: Int): IPagerTitleView
    abstract fun getIndicator(context: Context): IPagerIndicator?

    fun notifyDataSetChanged() {
        onChanged?.invoke()
    }
}
