// Stand-in for TourGuide (tourguide.tourguide, the Kotlin-DSL fork the app uses): built with
// TourGuide.create(activity) { toolTip { … }; overlay { … } }, playOn(view) puts a dimmed overlay
// with a hole around the view, and the tooltip beside it, on top of the activity's window;
// cleanUp() removes them. The technique is kept as set; no pointer animation is drawn.
package tourguide.tourguide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

class TourGuide(val activity: Activity) {
    enum class Technique { CLICK, HORIZONTAL_LEFT, HORIZONTAL_RIGHT, VERTICAL_UPWARD, VERTICAL_DOWNWARD }

    @set:JvmName("assignTechnique")
    var technique: Technique = Technique.CLICK

    private var mToolTip: ToolTip? = null
    private var mOverlay: Overlay? = null
    private var mOverlayView: OverlayView? = null
    private var mToolTipView: View? = null
    private var mPendingLayout: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var mTarget: View? = null

    companion object {
        /** A guide for [activity], configured by [block]; show it with playOn. */
        @JvmStatic
        fun create(activity: Activity, block: TourGuide.() -> Unit): TourGuide {
            return TourGuide(activity).apply(block)
        }
    }

    fun setTechnique(technique: Technique): TourGuide {
        this.technique = technique
        return this
    }

    fun toolTip(block: ToolTip.() -> Unit): TourGuide {
        mToolTip = ToolTip().apply(block)
        return this
    }

    fun overlay(block: Overlay.() -> Unit): TourGuide {
        mOverlay = Overlay().apply(block)
        return this
    }

    /** Highlights [target]; if it is not laid out yet, as soon as it is. */
    fun playOn(target: View): TourGuide {
        cleanUp()
        mTarget = target
        if (target.width > 0 && target.height > 0 && target.isAttachedToWindow) {
            show(target)
        } else {
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (target.width > 0 && target.height > 0) {
                        target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        mPendingLayout = null
                        show(target)
                    }
                }
            }
            mPendingLayout = listener
            target.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
        return this
    }

    fun cleanUp() {
        mPendingLayout?.let { mTarget?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        mPendingLayout = null
        mOverlayView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        mToolTipView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        mOverlayView = null
        mToolTipView = null
    }

    private fun show(target: View) {
        val root = activity.window.decorView as ViewGroup
        val rootLocation = IntArray(2)
        root.getLocationInWindow(rootLocation)
        val targetLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        val overlay = mOverlay ?: Overlay()
        val left = targetLocation[0] - rootLocation[0] + overlay.mHoleOffsetLeft - overlay.mHolePadding
        val top = targetLocation[1] - rootLocation[1] + overlay.mHoleOffsetTop - overlay.mHolePadding
        val hole = RectF(left.toFloat(), top.toFloat(),
                (left + target.width + 2 * overlay.mHolePadding).toFloat(),
                (top + target.height + 2 * overlay.mHolePadding).toFloat())

        val overlayView = OverlayView(activity, overlay, hole)
        root.addView(overlayView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mOverlayView = overlayView

        // Only a custom view is ever shown as the tip, so a tooltip given just a title and
        // description shows nothing here, unlike TourGuide, which builds its own tip view from
        // those texts.
        val tip = mToolTip?.customView ?: return
        (tip.parent as? ViewGroup)?.removeView(tip)
        val toolTip = mToolTip!!
        if (toolTip.mShadow) {
            tip.elevation = 4 * activity.resources.displayMetrics.density
        }
        val rootWidth = if (root.width > 0) root.width else activity.resources.displayMetrics.widthPixels
        val rootHeight = if (root.height > 0) root.height else activity.resources.displayMetrics.heightPixels
        tip.measure(View.MeasureSpec.makeMeasureSpec(rootWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(rootHeight, View.MeasureSpec.AT_MOST))
        val tipWidth = tip.measuredWidth
        val tipHeight = tip.measuredHeight
        val gravity = toolTip.mGravity
        val vertical = gravity and Gravity.VERTICAL_GRAVITY_MASK
        val horizontal = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        val hasVertical = vertical == Gravity.TOP || vertical == Gravity.BOTTOM
        var x = when (horizontal) {
            Gravity.LEFT -> if (hasVertical) hole.centerX() - tipWidth else hole.left - tipWidth
            Gravity.RIGHT -> if (hasVertical) hole.centerX() else hole.right
            else -> hole.centerX() - tipWidth / 2f
        }
        var y = when (vertical) {
            Gravity.TOP -> hole.top - tipHeight
            Gravity.BOTTOM -> hole.bottom
            else -> hole.centerY() - tipHeight / 2f
        }
        x = x.coerceIn(0f, Math.max(0, rootWidth - tipWidth).toFloat())
        y = y.coerceIn(0f, Math.max(0, rootHeight - tipHeight).toFloat())
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.TOP or Gravity.START
        params.leftMargin = x.toInt()
        params.topMargin = y.toInt()
        root.addView(tip, params)
        mToolTipView = tip
        toolTip.mEnterAnimation?.let { tip.startAnimation(it) }
    }

    /** The dimmed layer: even-odd fill leaves the hole clear; frame and corner art around it. */
    @SuppressLint("ViewConstructor")
    private class OverlayView(context: Context, private val overlay: Overlay, private val hole: RectF) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = overlay.mBackgroundColor }
        private val density = context.resources.displayMetrics.density
        private var downInside = false

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val path = Path()
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            when (overlay.mStyle) {
                Overlay.Style.CIRCLE -> path.addCircle(hole.centerX(), hole.centerY(),
                        Math.max(hole.width(), hole.height()) / 2f, Path.Direction.CW)
                Overlay.Style.RECTANGLE -> path.addRect(hole, Path.Direction.CW)
                Overlay.Style.ROUNDED_RECTANGLE -> path.addRoundRect(hole, 10 * density, 10 * density, Path.Direction.CW)
                Overlay.Style.NO_HOLE -> {
                }
            }
            canvas.drawPath(path, paint)
            if (overlay.mStyle == Overlay.Style.NO_HOLE) {
                return
            }
            if (overlay.mFrameBackgroundResource != 0) {
                context.resources.getDrawable(overlay.mFrameBackgroundResource, null)?.let {
                    it.setBounds(hole.left.toInt(), hole.top.toInt(), hole.right.toInt(), hole.bottom.toInt())
                    it.draw(canvas)
                }
            }
            if (overlay.mTopRightDrawable != 0) {
                context.resources.getDrawable(overlay.mTopRightDrawable, null)?.let {
                    val w = it.intrinsicWidth.coerceAtLeast(0)
                    val h = it.intrinsicHeight.coerceAtLeast(0)
                    it.setBounds(hole.right.toInt(), hole.top.toInt() - h, hole.right.toInt() + w, hole.top.toInt())
                    it.draw(canvas)
                }
            }
            if (overlay.mBottomLeftDrawable != 0) {
                context.resources.getDrawable(overlay.mBottomLeftDrawable, null)?.let {
                    val w = it.intrinsicWidth.coerceAtLeast(0)
                    val h = it.intrinsicHeight.coerceAtLeast(0)
                    it.setBounds(hole.left.toInt() - w, hole.bottom.toInt(), hole.left.toInt(), hole.bottom.toInt() + h)
                    it.draw(canvas)
                }
            }
        }

        private fun inHole(event: MotionEvent): Boolean =
                overlay.mStyle != Overlay.Style.NO_HOLE && hole.contains(event.x, event.y)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                downInside = inHole(event)
                val swallow = if (downInside) overlay.mDisableClickThroughHole
                else overlay.mDisableClick || overlay.mOnClickListener != null
                if (!swallow) {
                    // Let the touch reach the views below.
                    return false
                }
            }
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                overlay.mOnClickListener?.onClick(this)
            }
            return true
        }
    }
}
