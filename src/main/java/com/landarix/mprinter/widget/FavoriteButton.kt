/*
 * Draws a heart that fills in while checked. setChecked and toggle change the state and invalidate
 * only on a real change. onDraw rebuilds the path each frame from the current size and padding, so
 * no geometry is kept between layouts.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

/**
 * The collect button of a question row: a heart, filled while checked (collected) and outlined
 * otherwise.
 */
class FavoriteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    private var mChecked = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FE6D7C")
        strokeWidth = 2f * resources.displayMetrics.density
    }

    private val path = Path()

    init {
        isClickable = true
    }

    override fun setChecked(checked: Boolean) {
        if (mChecked != checked) {
            mChecked = checked
            invalidate()
        }
    }

    override fun isChecked(): Boolean = mChecked

    override fun toggle() {
        isChecked = !mChecked
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for a 20dp square; resolveSize lets an exact or smaller spec win. At density 2 that
        // is 40px.
        val size = (20 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insets by a full stroke width so the outline is not clipped at the edges. At density 2,
        // with no padding in a 40px view, the stroke is 4px, w = h = 32 and left = top = 4, so the
        // heart's tip sits at (20, 36).
        val inset = paint.strokeWidth
        val w = width - paddingLeft - paddingRight - 2 * inset
        val h = height - paddingTop - paddingBottom - 2 * inset
        val left = paddingLeft + inset
        val top = paddingTop + inset
        path.reset()
        path.moveTo(left + w / 2, top + h)
        path.cubicTo(left - w * 0.1f, top + h * 0.55f, left + w * 0.05f, top - h * 0.1f, left + w / 2, top + h * 0.25f)
        path.cubicTo(left + w * 0.95f, top - h * 0.1f, left + w * 1.1f, top + h * 0.55f, left + w / 2, top + h)
        path.close()
        paint.style = if (mChecked) Paint.Style.FILL_AND_STROKE else Paint.Style.STROKE
        canvas.drawPath(path, paint)
    }
}
