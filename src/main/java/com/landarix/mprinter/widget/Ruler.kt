/*
 * Draws a sideways-scrolling centimetre scale and maps horizontal drags to a length value in
 * centimetres. onDraw places the scale so that value falls under the fixed centre mark, and it
 * draws only the millimetre ticks that are on screen. onTouchEvent converts finger movement to
 * centimetres through pxPerMm, clamps the result, redraws and notifies the listener.
 * cutLengthRuler draws a separate upright bitmap from the same value, spaced by DimenUtil instead
 * of the screen.
 */
package com.landarix.mprinter.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import com.landarix.mprinter.utils.DimenUtil

/**
 * A centimetre ruler. On screen it is a horizontal strip at true size (millimetre, half-centimetre
 * and centimetre ticks with the centimetre numbers); the chosen length, in cm, is the red line
 * held in the middle of the strip. Dragging the strip sideways changes the length (3 to 400 cm) and
 * reports it to the [OnValueChangeListener]. [cutLengthRuler] draws a ruler of the chosen length
 * for the printer: 384 dots across, laid along the paper at the printer's dot pitch.
 */
class Ruler @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface OnValueChangeListener {
        fun onValueChange(value: Float)
    }

    private var value = 4f
    private var listener: OnValueChangeListener? = null
    private var lastX = 0f
    /**
     * Screen pixels per physical millimetre, taken from the display metrics; all conversions
     * between touches, drawing and centimetres go through it.
     */
    private val pxPerMm: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, resources.displayMetrics)
    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        // A tick is a sixth of a millimetre wide but never thinner than one pixel.
        strokeWidth = Math.max(1f, pxPerMm / 6)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = pxPerMm * 3
    }
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        strokeWidth = Math.max(2f, pxPerMm / 3)
    }

    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        this.listener = listener
    }

    /** Sets the length in cm (kept within 3..400) without reporting it back. */
    fun setValue(value: Float) {
        this.value = value.coerceIn(MIN_CM, MAX_CM)
        invalidate()
    }

    fun getValue(): Float = value

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        val centerX = width / 2f
        // x of 0 cm, so that the current length sits under the centre line
        val origin = centerX - value * 10 * pxPerMm
        // Only millimetres between the view's edges are drawn. With width 1000, pxPerMm 10 and
        // value 4, origin is 100, so mm 0 to 90 are drawn and mm 40 lands on x 500. Millimetres
        // below 0 or beyond 400 cm are skipped.
        val firstMm = Math.max(0, Math.floor((-origin / pxPerMm).toDouble()).toInt())
        val lastMm = Math.min((MAX_CM * 10).toInt(), Math.ceil(((width - origin) / pxPerMm).toDouble()).toInt())
        val h = height.toFloat()
        for (mm in firstMm..lastMm) {
            val x = origin + mm * pxPerMm
            // Ticks hang from the top edge: centimetre ticks reach 45% of the height,
            // half-centimetre ticks 30% and the others 18%.
            val len = when {
                mm % 10 == 0 -> h * 0.45f
                mm % 5 == 0 -> h * 0.3f
                else -> h * 0.18f
            }
            canvas.drawLine(x, 0f, x, len, tickPaint)
            if (mm % 10 == 0) {
                // The number's baseline sits 1.2 text sizes below the end of the long tick.
                canvas.drawText((mm / 10).toString(), x, len + textPaint.textSize * 1.2f, textPaint)
            }
        }
        canvas.drawLine(centerX, 0f, centerX, h, markPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                // Keeps a scrolling parent from taking over a sideways drag until up or cancel
                // releases it.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging the strip to the left brings longer lengths under the centre line.
                val dxCm = (lastX - event.x) / pxPerMm / 10
                lastX = event.x
                // Moving the finger 20 px left at 10 px per mm gives 0.2 cm, so 4 cm becomes 4.2;
                // the result stays within 3..400.
                val newValue = (value + dxCm).coerceIn(MIN_CM, MAX_CM)
                // Once the value is pinned at 3 or 400 cm, further drags change nothing and
                // nothing is reported.
                if (newValue != value) {
                    value = newValue
                    invalidate()
                    listener?.onValueChange(value)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // Always true, so the view keeps receiving the moves that follow ACTION_DOWN.
        return true
    }

    /**
     * The ruler of the current length for printing: [DimenUtil.X_AXIS_DOT] dots wide, one dot row
     * per [DimenUtil.DOT_HEIGHT] mm of paper, ticks across from the left edge and the centimetre
     * numbers beside the long ticks.
     */
    fun cutLengthRuler(): Bitmap {
        val dotWidth = DimenUtil.X_AXIS_DOT
        // DOT_HEIGHT is millimetres per dot row, so its reciprocal is dot rows per millimetre.
        val dotsPerMm = 1f / DimenUtil.DOT_HEIGHT
        // The printed length is whole millimetres: 4.26 cm rounds to 43 mm.
        val totalMm = Math.round(value * 10)
        // Rows for the full length, rounded up, plus one, so the tick at the last millimetre still
        // falls inside the bitmap; each y is also clamped to the last row.
        val bitmapHeight = Math.ceil((totalMm * dotsPerMm).toDouble()).toInt() + 1
        val bitmap = Bitmap.createBitmap(dotWidth, bitmapHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val line = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 28f
            textAlign = Paint.Align.LEFT
        }
        for (mm in 0..totalMm) {
            val y = Math.min(mm * dotsPerMm, bitmapHeight - 1f)
            val len = when {
                mm % 10 == 0 -> dotWidth * 0.4f
                mm % 5 == 0 -> dotWidth * 0.25f
                else -> dotWidth * 0.12f
            }
            canvas.drawLine(0f, y, len, y, line)
            if (mm % 10 == 0 && mm > 0) {
                // The zero mark gets no number. Each label starts 8 px right of its tick and is
                // moved down a third of the text size so it sits roughly level with the tick.
                canvas.drawText((mm / 10).toString(), len + 8f, y + text.textSize / 3, text)
            }
        }
        // the ruler's own edge along the paper
        canvas.drawLine(1f, 0f, 1f, bitmapHeight.toFloat(), line)
        return bitmap
    }

    companion object {
        private const val MIN_CM = 3f
        private const val MAX_CM = 400f
    }
}
