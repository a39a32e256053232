/*
 * Stores one navigator and relays each page event to it, doing nothing while none is set.
 */
package com.landarix.mprinter.widget.indicator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A tab strip host above a ViewPager: it holds one navigator view and forwards the pager's events
 * to it (ViewPagerHelper.bind wires them).
 */
class MagicIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var navigator: IPagerNavigator? = null
        set(value) {
            // Setting the same navigator again is ignored, so it isn't detached and re-added.
            if (field === value) return
            // The old navigator hears of its detach before its view is removed.
            field?.onDetachFromMagicIndicator()
            field = value
            removeAllViews()
            // A navigator that isn't a View still gets page events but is never shown or told it
            // is attached.
            if (value is View) {
                addView(value, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                value.onAttachToMagicIndicator()
            }
        }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        navigator?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    fun onPageSelected(position: Int) {
        navigator?.onPageSelected(position)
    }

    fun onPageScrollStateChanged(state: Int) {
        navigator?.onPageScrollStateChanged(state)
    }
}
