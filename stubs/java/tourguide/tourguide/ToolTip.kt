// Stand-in for TourGuide (tourguide.tourguide, the Kotlin-DSL fork the app uses): the tip shown
// beside the highlighted view: a custom view, its side (gravity), a shadow and an enter animation.
package tourguide.tourguide

import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.Animation

class ToolTip {
    internal var mShadow: Boolean = true
    internal var mGravity: Int = Gravity.BOTTOM
    internal var mEnterAnimation: Animation? = null

    @set:JvmName("assignCustomView")
    var customView: ViewGroup? = null

    fun setCustomView(view: ViewGroup) {
        customView = view
    }

    fun shadow(block: () -> Boolean) {
        mShadow = block()
    }

    /** Side of the target: Gravity.TOP, BOTTOM, LEFT, RIGHT, or a vertical and a horizontal one. */
    fun gravity(block: () -> Int) {
        mGravity = block()
    }

    fun enterAnimation(block: () -> Animation) {
        mEnterAnimation = block()
    }
}
