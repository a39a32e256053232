// Stand-in for Fotoapparat (io.fotoapparat): a layer over the preview that takes taps as "focus
// here": it draws a ring at the tap and tells the camera (which focuses with auto-focus).
package io.fotoapparat.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class FocusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private var focusPoint: PointF? = null
    private val radius = 36 * resources.displayMetrics.density
    internal var focusListener: ((PointF, Int, Int) -> Unit)? = null

    init {
        setWillNotDraw(false)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (focusListener == null) return super.onTouchEvent(event)
        // Any touch that ends with the finger lifting counts as a tap here, drags included.
        // Fotoapparat's FocusView picks out single taps with a GestureDetector.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val p = PointF(event.x, event.y)
            focusPoint = p
            invalidate()
            focusListener?.invoke(p, width, height)
            postDelayed({
                focusPoint = null
                invalidate()
            }, 1000)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        focusPoint?.let { canvas.drawCircle(it.x, it.y, radius, paint) }
    }
}
