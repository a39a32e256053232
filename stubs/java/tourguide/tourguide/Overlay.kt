// Stand-in for TourGuide (tourguide.tourguide, the Kotlin-DSL fork the app uses): the dimmed layer
// over the screen with a hole around the target: hole shape, padding and offset, frame and corner
// drawables, whether it swallows clicks (outside and inside the hole), and its click listener.
package tourguide.tourguide

import android.view.View

class Overlay {
    enum class Style { CIRCLE, RECTANGLE, ROUNDED_RECTANGLE, NO_HOLE }

    internal var mDisableClick: Boolean = false
    internal var mDisableClickThroughHole: Boolean = false
    internal var mStyle: Style = Style.CIRCLE
    internal var mFrameBackgroundResource: Int = 0
    internal var mTopRightDrawable: Int = 0
    internal var mBottomLeftDrawable: Int = 0
    internal var mOnClickListener: View.OnClickListener? = null
    internal var mHoleOffsetLeft: Int = 0
    internal var mHoleOffsetTop: Int = 0
    internal var mHolePadding: Int = 0
    internal var mBackgroundColor: Int = 0x99000000.toInt()

    /** true: touches outside the hole do not reach the views below. */
    fun disableClick(block: () -> Boolean) {
        mDisableClick = block()
    }

    /** true: touches inside the hole do not reach the highlighted view. */
    fun disableClickThroughHole(block: () -> Boolean) {
        mDisableClickThroughHole = block()
    }

    fun style(block: () -> Style) {
        mStyle = block()
    }

    fun frameBackgroundResource(block: () -> Int) {
        mFrameBackgroundResource = block()
    }

    fun topRightDrawable(block: () -> Int) {
        mTopRightDrawable = block()
    }

    fun bottomLeftDrawable(block: () -> Int) {
        mBottomLeftDrawable = block()
    }

    fun onClickListener(block: () -> View.OnClickListener) {
        mOnClickListener = block()
    }

    fun setOnClickListener(listener: View.OnClickListener?) {
        mOnClickListener = listener
    }

    /** Moves the hole by (x, y) pixels from the target's bounds. */
    fun setHoleOffsets(x: Int, y: Int) {
        mHoleOffsetLeft = x
        mHoleOffsetTop = y
    }

    fun holePadding(block: () -> Int) {
        mHolePadding = block()
    }

    fun setHolePadding(padding: Int) {
        mHolePadding = padding
    }
}
