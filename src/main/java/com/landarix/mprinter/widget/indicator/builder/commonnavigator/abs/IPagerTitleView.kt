/*
 * CommonNavigator calls onSelected or onDeselected on every title after each layout and page
 * change. Mid-swipe, it calls onLeave and onEnter on the two titles involved.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs

/** A tab title that is told when it becomes selected or deselected, and how far the swipe is. */
interface IPagerTitleView {
    fun onSelected(index: Int, totalCount: Int)
    fun onDeselected(index: Int, totalCount: Int)
    /** leavePercent goes 0..1 as the pager leaves this title. */
    fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean)
    /** enterPercent goes 0..1 as the pager reaches this title. */
    fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean)
}
