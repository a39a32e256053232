/*
 * Sets per-item offsets for a GridLayoutManager whose headers fill a whole row. The item's section
 * is found by scanning to the headers around it, its column and row follow from its index in that
 * section, and the widths are split per column.
 */
package com.landarix.mprinter.ui.management.subject

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Even gaps for a sectioned grid (headers span the whole row): items get gapHorizontalDp between
 * columns and gapVerticalDp between rows, shared so every column keeps the same width; the
 * sectionEdge paddings are kept at the left/right edges and above/below each section. Header
 * rows get no gap.
 */
class GridSectionAverageGapItemDecoration(
    private val gapHorizontalDp: Float,
    private val gapVerticalDp: Float,
    private val sectionEdgeHPaddingDp: Float,
    private val sectionEdgeVPaddingDp: Float
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
        val position = parent.getChildAdapterPosition(view)
        // An item being removed has no adapter position, so its offsets are left as given.
        if (position == RecyclerView.NO_POSITION) return
        val spanCount = layoutManager.spanCount
        val lookup = layoutManager.spanSizeLookup
        if (lookup.getSpanSize(position) == spanCount) {
            // A section header.
            outRect.set(0, 0, 0, 0)
            return
        }
        // dp to px: 8 dp at density 2.0 is 16 px.
        val density = parent.resources.displayMetrics.density
        val gapH = gapHorizontalDp * density
        val gapV = gapVerticalDp * density
        val edgeH = sectionEdgeHPaddingDp * density
        val edgeV = sectionEdgeVPaddingDp * density

        // Index of this item inside its section, counted from the header before it.
        var first = position
        while (first > 0 && lookup.getSpanSize(first - 1) != spanCount) first--
        val indexInSection = position - first
        val column = indexInSection % spanCount
        // Assumes every non-header item spans one column.
        val row = indexInSection / spanCount
        var last = position
        val itemCount = parent.adapter?.itemCount ?: 0
        while (last + 1 < itemCount && lookup.getSpanSize(last + 1) != spanCount) last++
        val lastRow = (last - first) / spanCount

        // Each item takes an equal share of the two edges and the (spanCount - 1) gaps.
        val perItem = (2 * edgeH + (spanCount - 1) * gapH) / spanCount
        val left = edgeH + column * (gapH - perItem)
        val right = perItem - left
        outRect.left = left.toInt()
        outRect.right = right.toInt()
        outRect.top = if (row == 0) edgeV.toInt() else gapV.toInt()
        // A 7-item section in 3 columns has rows 0 to 2, so lastRow = 6 / 3 = 2.
        outRect.bottom = if (row == lastRow) edgeV.toInt() else 0
    }
}
