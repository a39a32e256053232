/*
 * Copies the title bounds on each layout. On each scroll, it takes the line's ends from the
 * current and next title, stores them in line and redraws; mode picks which part of a title
 * supplies the ends.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator.indicators

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerIndicator

/**
 * A line under the selected title that slides to the next one as the pager scrolls; its ends move
 * through their own interpolators.
 */
class LinePagerIndicator(context: Context) : View(context), IPagerIndicator {

    companion object {
        /** As wide as the title. */
        const val MODE_MATCH_EDGE = 0
        /** As wide as the title's content (its width less 20% on each side). */
        const val MODE_WRAP_CONTENT = 1
        /** lineWidth wide, centred on the title. */
        const val MODE_EXACTLY = 2
    }

    var mode = MODE_MATCH_EDGE
    /**
     * startInterpolator drives the left end and endInterpolator the right end, so unequal curves
     * stretch the line mid-swipe.
     */
    var startInterpolator: Interpolator = LinearInterpolator()
    var endInterpolator: Interpolator = LinearInterpolator()
    /** Line height in px. */
    var lineHeight = (3 * context.resources.displayMetrics.density).toInt()
    /**
     * Used only by MODE_EXACTLY.
     */
    var lineWidth = (10 * context.resources.displayMetrics.density).toInt()
    var roundRadius = 0f

    /**
     * Colour is picked by page index modulo the list size, so it switches per page instead of
     * blending.
     */
    private var colors: List<Int> = listOf(Color.WHITE)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var bounds: List<RectF> = emptyList()
    private val line = RectF()

    fun setColors(vararg colors: Int) {
        this.colors = colors.toList()
    }

    override fun onPositionDataProvide(titleBounds: List<RectF>) {
        // Copied because CommonNavigator clears and refills its list on the next layout.
        bounds = ArrayList(titleBounds)
    }

    private fun edges(r: RectF): Pair<Float, Float> = when (mode) {
        // For example, a title from 100 to 200 gives a line from 120 to 180.
        MODE_WRAP_CONTENT -> Pair(r.left + r.width() * 0.2f, r.right - r.width() * 0.2f)
        MODE_EXACTLY -> Pair(r.centerX() - lineWidth / 2f, r.centerX() + lineWidth / 2f)
        else -> Pair(r.left, r.right)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (bounds.isEmpty()) return
        // Clamped indexes make next equal cur on the last page. Ends 0..100 and 100..250 at offset
        // 0.5 with linear curves give 50..175.
        val cur = edges(bounds[position.coerceIn(0, bounds.size - 1)])
        val next = edges(bounds[(position + 1).coerceIn(0, bounds.size - 1)])
        val l = cur.first + (next.first - cur.first) * startInterpolator.getInterpolation(positionOffset)
        val r = cur.second + (next.second - cur.second) * endInterpolator.getInterpolation(positionOffset)
        line.set(l, height - lineHeight.toFloat(), r, height.toFloat())
        // An empty list keeps the previous colour.
        if (colors.isNotEmpty()) paint.color = colors[position.coerceAtLeast(0) % colors.size]
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn before the first scroll, while line is empty. Top and bottom are
        // re-read in case the height changed since.
        if (line.width() > 0f) {
            line.top = height - lineHeight.toFloat()
            line.bottom = height.toFloat()
            canvas.drawRoundRect(line, roundRadius, roundRadius, paint)
        }
    }
}
