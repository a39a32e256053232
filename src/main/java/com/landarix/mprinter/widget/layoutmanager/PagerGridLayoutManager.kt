/*
 * Keeps one scroll offset per axis and places each item by its index alone. The index gives the
 * page, row and column, and the page adds a whole-page shift along the scroll axis. Layout and
 * every scroll clamp the offset to the last page's start and call fill, which attaches views for
 * the visible cells. They then call notifyPages, which tells the listener only when the page count
 * or the nearest page changes.
 */
package com.landarix.mprinter.widget.layoutmanager

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Lays items out in pages of rows x columns cells, each page as large as the RecyclerView, pages
 * side by side (HORIZONTAL) or stacked (VERTICAL). Reports the page count and the page shown
 * through PageListener. Use with PagerGridSnapHelper to stop on whole pages.
 */
class PagerGridLayoutManager(
    private val rows: Int,
    private val columns: Int,
    private val orientation: Int
) : RecyclerView.LayoutManager(), RecyclerView.SmoothScroller.ScrollVectorProvider {

    companion object {
        const val VERTICAL = 0
        const val HORIZONTAL = 1
    }

    interface PageListener {
        fun onPageSizeChanged(pageSize: Int)
        fun onPageSelect(pageIndex: Int)
    }

    private var pageListener: PageListener? = null
    /**
     * Pixels scrolled from the start of page 0. Only the offset of the scroll axis ever moves from
     * 0.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * The -1 values ensure the first notifyPages reports both. setPageListener resets them so a
     * new listener hears the current state on the next layout or scroll.
     */
    private var lastPageCount = -1
    private var lastPageIndex = -1

    /**
     * rows and columns must be at least 1, since they divide every cell and page calculation.
     */
    private val onePage get() = rows * columns

    val itemsPerPage: Int get() = onePage

    fun setPageListener(listener: PageListener) {
        pageListener = listener
        lastPageCount = -1
        lastPageIndex = -1
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    private val pageWidth get() = width - paddingLeft - paddingRight
    private val pageHeight get() = height - paddingTop - paddingBottom

    /**
     * Rounds the page count up: 17 items on 2 x 4 pages give (17 + 7) / 8 = 3.
     */
    val pageCount: Int
        get() = if (itemCount == 0) 0 else (itemCount + onePage - 1) / onePage

    /** The page whose start is nearest the current scroll position. */
    val currentPageIndex: Int
        get() {
            val size = if (orientation == HORIZONTAL) pageWidth else pageHeight
            if (size <= 0) return 0
            val offset = if (orientation == HORIZONTAL) offsetX else offsetY
            // Rounds to the nearest page: with 1000 px pages, offset 1400 gives 1 and 1600 gives
            // 2.
            return ((offset + size / 2) / size).coerceIn(0, maxOf(pageCount - 1, 0))
        }

    /** Scroll offset at which the given page starts. */
    fun pageOffset(page: Int): Int = page * if (orientation == HORIZONTAL) pageWidth else pageHeight

    fun scrollOffset(): Int = if (orientation == HORIZONTAL) offsetX else offsetY

    private fun cellLeft(position: Int): Int {
        val page = position / onePage
        val col = (position % onePage) % columns
        val base = if (orientation == HORIZONTAL) page * pageWidth else 0
        // For example, with 2 rows, 4 columns and horizontal pages 1000 wide, item 13 is page 1,
        // slot 5, column 1, so its left is paddingLeft + 1000 + 250.
        return paddingLeft + base + col * (pageWidth / columns)
    }

    private fun cellTop(position: Int): Int {
        val page = position / onePage
        val row = (position % onePage) / columns
        val base = if (orientation == VERTICAL) page * pageHeight else 0
        return paddingTop + base + row * (pageHeight / rows)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            offsetX = 0
            offsetY = 0
            notifyPages()
            return
        }
        if (state.isPreLayout) return
        // Clamping here keeps the view within the content after items are removed or the size
        // changes.
        val maxX = maxOf(0, pageOffset(pageCount - 1).takeIf { orientation == HORIZONTAL } ?: 0)
        val maxY = maxOf(0, pageOffset(pageCount - 1).takeIf { orientation == VERTICAL } ?: 0)
        offsetX = offsetX.coerceIn(0, maxX)
        offsetY = offsetY.coerceIn(0, maxY)
        fill(recycler)
        notifyPages()
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        // Every view is scrapped and only visible cells are re-added, so each pass checks all
        // items.
        detachAndScrapAttachedViews(recycler)
        val cellW = pageWidth / columns
        val cellH = pageHeight / rows
        // Pages smaller in pixels than their column or row count give zero-sized cells, and
        // nothing is laid out.
        if (cellW <= 0 || cellH <= 0) return
        for (i in 0 until itemCount) {
            val left = cellLeft(i) - offsetX
            val top = cellTop(i) - offsetY
            // Only cells that intersect the visible area get a view.
            if (left + cellW <= 0 || left >= width || top + cellH <= 0 || top >= height) continue
            val view = recycler.getViewForPosition(i)
            addView(view)
            // Cells are measured exactly, so item layout params don't affect size, and integer
            // division can leave spare pixels at the page's right or bottom.
            val widthSpec = View.MeasureSpec.makeMeasureSpec(cellW, View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(cellH, View.MeasureSpec.EXACTLY)
            view.measure(widthSpec, heightSpec)
            layoutDecorated(view, left, top, left + cellW, top + cellH)
        }
    }

    private fun notifyPages() {
        val count = pageCount
        if (count != lastPageCount) {
            lastPageCount = count
            pageListener?.onPageSizeChanged(count)
        }
        val index = currentPageIndex
        if (index != lastPageIndex) {
            lastPageIndex = index
            pageListener?.onPageSelect(index)
        }
    }

    override fun canScrollHorizontally() = orientation == HORIZONTAL

    override fun canScrollVertically() = orientation == VERTICAL

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val max = maxOf(0, pageOffset(pageCount - 1))
        // Returns the distance actually moved, which is less than dx at the edge. With three 1000
        // px pages, offset 1900 and dx 300 consume 100.
        val consumed = (offsetX + dx).coerceIn(0, max) - offsetX
        offsetX += consumed
        fill(recycler)
        notifyPages()
        return consumed
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val max = maxOf(0, pageOffset(pageCount - 1))
        val consumed = (offsetY + dy).coerceIn(0, max) - offsetY
        offsetY += consumed
        fill(recycler)
        notifyPages()
        return consumed
    }

    override fun scrollToPosition(position: Int) {
        val page = position / onePage
        // Jumps to the start of the item's page, and the requested layout then clamps and fills.
        if (orientation == HORIZONTAL) offsetX = pageOffset(page) else offsetY = pageOffset(page)
        requestLayout()
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): android.graphics.PointF {
        val target = pageOffset(targetPosition / onePage) - scrollOffset()
        // Only the sign matters: the vector points toward the start of the target's page and is
        // zero once there.
        val dir = if (target > 0) 1f else if (target < 0) -1f else 0f
        return if (orientation == HORIZONTAL) android.graphics.PointF(dir, 0f) else android.graphics.PointF(0f, dir)
    }
}
