/*
 * CommonNavigator calls onPositionDataProvide after each layout, then onPageScrolled. It reuses
 * the bounds list between layouts.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs

import android.graphics.RectF

/** The mark under the titles; it is given every title's bounds and follows the pager. */
interface IPagerIndicator {
    fun onPositionDataProvide(titleBounds: List<RectF>)
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
}
