/*
 * Shows a column of drawables in a window exactly three rows tall and turns a finished scroll into
 * a selection. setItems rebuilds the rows with empty rows at both ends and scrolls back to the
 * top. Lifting or cancelling a touch starts a poll that reads scrollY every 50 ms. Once two
 * readings agree, settle snaps to the nearest whole row and calls the listener. onScrollChanged
 * keeps selectedIndex in step while scrolling, and dispatchDraw draws two lines around the middle
 * row.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A vertical wheel of drawables (line styles). Three rows are visible and the middle one is the
 * selection; one empty row pads each end, so the first drawable sits at wheel index 1. When a
 * scroll settles, the wheel snaps to the nearest row and reports that wheel index and its drawable.
 */
class LineWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * Receives the settled selection; the index counts the padding row, so it is one more than
     * the drawable's position in the list passed to [setItems].
     */
    open class OnWheelViewListener {
        open fun onSelected(selectedIndex: Int, item: Drawable) {}
    }

    var onWheelViewListener: OnWheelViewListener? = null

    /** The rows, padding rows included, in wheel order. */
    val views: LinearLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    private val items = ArrayList<Drawable>()
    /**
     * Number of padding rows at each end; with one, the first drawable sits in the middle row
     * while scrollY is 0.
     */
    private val offset = 1
    private val displayItemCount = offset * 2 + 1
    /**
     * Each row is 48 dp, which is 96 px at density 2; the view is three rows tall.
     */
    private val itemHeight = (48 * resources.displayMetrics.density).toInt()
    private var selectedIndex = offset
    /**
     * -1 until a touch ends; afterwards it holds the scrollY seen by the last settle check.
     */
    private var lastScrollY = -1

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF6B81")
        strokeWidth = resources.displayMetrics.density
    }

    /**
     * Each run that finds scrollY changed since the last reading stores it and reschedules itself,
     * so a fling still under way keeps postponing settle.
     */
    private val scrollSettleCheck = object : Runnable {
        override fun run() {
            if (lastScrollY == scrollY) {
                settle()
            } else {
                lastScrollY = scrollY
                postDelayed(this, SETTLE_CHECK_DELAY)
            }
        }
    }

    init {
        isVerticalScrollBarEnabled = false
        addView(views)
    }

    fun setItems(drawables: List<Drawable>) {
        items.clear()
        items.addAll(drawables)
        views.removeAllViews()
        for (i in 0 until offset) views.addView(createRow(null))
        drawables.forEach { views.addView(createRow(it)) }
        for (i in 0 until offset) views.addView(createRow(null))
        selectedIndex = offset
        requestLayout()
        // Posted so the reset to the top happens after the new rows are laid out.
        post { scrollTo(0, 0) }
    }

    private fun createRow(drawable: Drawable?): ImageView {
        return ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            val pad = itemHeight / 4
            setPadding(pad, pad, pad, pad)
            setImageDrawable(drawable)
        }
    }

    /**
     * Height is forced to exactly three rows whatever the parent offers, so the middle row always
     * lies between the drawn lines.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(itemHeight * displayItemCount, MeasureSpec.EXACTLY)
        )
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            lastScrollY = scrollY
            // Removing first leaves only one check pending when touches end in quick succession.
            removeCallbacks(scrollSettleCheck)
            postDelayed(scrollSettleCheck, SETTLE_CHECK_DELAY)
        }
        return super.onTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // With 96 px rows, scrollY 150 gives 1.5625, which rounds to 2; adding the offset gives
        // wheel index 3.
        val index = Math.round(t.toFloat() / itemHeight) + offset
        if (index != selectedIndex) {
            selectedIndex = index.coerceIn(offset, offset + items.size - 1)
        }
    }

    /** Snaps to the nearest row and reports it. */
    private fun settle() {
        if (items.isEmpty()) return
        // Works from scrollY, not selectedIndex, and clamps the row into the drawables; scrollY
        // 150 at 96 px gives row 2, reported as index 3 with items[2].
        val row = Math.round(scrollY.toFloat() / itemHeight).coerceIn(0, items.size - 1)
        if (scrollY != row * itemHeight) {
            smoothScrollTo(0, row * itemHeight)
        }
        selectedIndex = row + offset
        // Reported at once, even while smoothScrollTo is still moving the wheel onto the row.
        onWheelViewListener?.onSelected(selectedIndex, items[row])
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The canvas is already shifted by the scroll, so adding scrollY keeps both lines fixed on
        // screen around the middle row.
        val top = (scrollY + itemHeight * offset).toFloat()
        val bottom = top + itemHeight
        canvas.drawLine(0f, top, width.toFloat(), top, linePaint)
        canvas.drawLine(0f, bottom, width.toFloat(), bottom, linePaint)
    }

    override fun fling(velocityY: Int) {
        // A slower fling keeps the wheel from flying past many rows at once.
        super.fling(velocityY / 3)
    }

    companion object {
        private const val SETTLE_CHECK_DELAY = 50L
    }
}

