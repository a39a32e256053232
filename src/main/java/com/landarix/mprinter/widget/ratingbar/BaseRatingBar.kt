/*
 * Draws five stars at a fixed 14 dp size with 2 dp gaps, and onMeasure sizes the view from those
 * constants plus padding. onDraw outlines each star, then fills it through a clip as wide as that
 * star's share of the rating. One Path and one Paint serve every star and are rebuilt and restyled
 * on each pass. setRating clamps the value and triggers a redraw.
 */
package com.landarix.mprinter.widget.ratingbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A row of five stars showing a question's difficulty: the first `rating` stars are filled, the
 * rest outlined. Display only.
 */
open class BaseRatingBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val numStars = 5

    private var rating = 0f

    private val density = resources.displayMetrics.density

    /**
     * Sizes are in pixels: at density 2 a star is 28 px and a gap 4 px.
     */
    private val starSize = 14 * density

    private val starPadding = 2 * density

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFB400")
        strokeWidth = density
    }

    private val path = Path()

    /** Stars to fill, clamped to 0..5; a fraction fills part of a star. */
    fun setRating(rating: Number) {
        // Out-of-range values are clamped, so 7 gives five stars and -1 none.
        this.rating = rating.toFloat().coerceIn(0f, numStars.toFloat())
        invalidate()
    }

    fun getRating(): Float = rating

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 the width is 5 * 28 + 4 * 4 = 156 px plus horizontal padding; resolveSize
        // lets an exact or smaller parent limit win.
        val w = (numStars * starSize + (numStars - 1) * starPadding).toInt() + paddingLeft + paddingRight
        val h = starSize.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (i in 0 until numStars) {
            val left = paddingLeft + i * (starSize + starPadding)
            starPath(left, paddingTop.toFloat())
            // Every star gets its outline, filled or not, before any fill.
            paint.style = Paint.Style.STROKE
            canvas.drawPath(path, paint)
            // This star's share of the rating: with rating 3.4, stars 0-2 get 1, star 3 gets 0.4
            // and is filled over its left 40 %, and star 4 gets 0 and is skipped.
            val fill = (rating - i).coerceIn(0f, 1f)
            if (fill > 0f) {
                // Save and restore limit the clip to this star; without them the clip would cut
                // off the stars after it.
                canvas.save()
                canvas.clipRect(left, paddingTop.toFloat(), left + starSize * fill, paddingTop + starSize)
                paint.style = Paint.Style.FILL
                canvas.drawPath(path, paint)
                canvas.restore()
            }
        }
    }

    private fun starPath(left: Float, top: Float) {
        val cx = left + starSize / 2
        val cy = top + starSize / 2
        val outer = starSize / 2
        val inner = outer * 0.45f
        // The shared path still holds the previous star, so it is cleared first.
        path.reset()
        // Ten points alternate between the outer radius and an inner one at 45 % of it, 36 degrees
        // apart, starting straight up at -90 degrees, which gives five points.
        for (k in 0 until 10) {
            val r = if (k % 2 == 0) outer else inner
            val angle = Math.toRadians((-90 + k * 36).toDouble())
            val x = cx + (r * Math.cos(angle)).toFloat()
            val y = cy + (r * Math.sin(angle)).toFloat()
            if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }
}
