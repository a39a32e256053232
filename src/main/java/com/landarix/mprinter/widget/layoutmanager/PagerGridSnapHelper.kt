/*
 * Settles a paged grid on page boundaries. findTargetSnapPosition turns the fling velocity into
 * the first item position of the page to land on. findSnapView, used when a drag ends without a
 * fling, returns the on-screen view of the current page's first item. calculateDistanceToFinalSnap
 * turns either view into the pixels between the current scroll offset and that item's page start.
 * All three read page state from the layout manager and do nothing for any other layout manager.
 */
package com.landarix.mprinter.widget.layoutmanager

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper
import android.view.View

/**
 * Makes a RecyclerView laid out by PagerGridLayoutManager stop on whole pages: a fling moves one
 * page in its direction, a slow drag settles on the nearest page.
 */
class PagerGridSnapHelper : SnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        // Index 0 is the horizontal distance and index 1 the vertical; a layout manager of another
        // type gets {0, 0}, so no snap scroll happens.
        val out = IntArray(2)
        val lm = layoutManager as? PagerGridLayoutManager ?: return out
        val position = lm.getPosition(targetView)
        val page = pageOf(lm, position)
        // With 6 items a page, position 13 is on page 2; if pageOffset(2) is 2000 and
        // scrollOffset() is 1800, the list scrolls 200 further along its axis, and a negative
        // result scrolls back.
        val distance = lm.pageOffset(page) - lm.scrollOffset()
        if (lm.canScrollHorizontally()) out[0] = distance else out[1] = distance
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val lm = layoutManager as? PagerGridLayoutManager ?: return null
        // The current page's first item is looked for among the attached children only.
        val first = lm.currentPageIndex * perPage(lm)
        for (i in 0 until lm.childCount) {
            val child = lm.getChildAt(i) ?: continue
            if (lm.getPosition(child) == first) return child
        }
        // When that item is not attached, the first attached child is used, or null when there is
        // none.
        return lm.getChildAt(0)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val lm = layoutManager as? PagerGridLayoutManager ?: return RecyclerView.NO_POSITION
        val velocity = if (lm.canScrollHorizontally()) velocityX else velocityY
        val startOfCurrent = lm.pageOffset(lm.currentPageIndex)
        var page = lm.currentPageIndex
        // A forward fling moves one page ahead only when the list sits at or past the current
        // page's start, and a backward fling one page back only at or before it. A list dragged
        // back before the current page's start and then flung forward returns to the current page.
        // Zero velocity keeps the current page.
        if (velocity > 0 && lm.scrollOffset() >= startOfCurrent) page++
        if (velocity < 0 && lm.scrollOffset() <= startOfCurrent) page--
        page = page.coerceIn(0, maxOf(lm.pageCount - 1, 0))
        // The clamp above keeps the page in 0..pageCount-1, or 0 with no pages; with 3 pages, a
        // forward fling on page 2 stays on page 2 and returns 2 * itemsPerPage.
        return page * perPage(lm)
    }

    private fun perPage(lm: PagerGridLayoutManager): Int = lm.itemsPerPage

    /**
     * itemsPerPage must be above zero, since positions are divided by it.
     */
    private fun pageOf(lm: PagerGridLayoutManager, position: Int) = position / lm.itemsPerPage
}
