/*
 * Lets code set a left and right padding for every tab view. setTabPaddingLeftAndRight stores the
 * values and pads the tabs already in the strip. addTab pads each tab inserted afterwards, so tabs
 * created later still get the values. Until the padding is set, tabs keep their own.
 */
package com.landarix.mprinter.widget.tablayout.trackview

import android.content.Context
import android.support.design.widget.TabLayout
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * A TabLayout whose tabs take a left and right padding set from code, applied to tabs present and
 * to tabs added later (setupWithViewPager adds one per page).
 */
class ColorTrackTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TabLayout(context, attrs, defStyleAttr) {

    /**
     * -1 means not set; applyPadding checks only the left value.
     */
    private var tabPaddingLeft = -1
    private var tabPaddingRight = -1

    fun setTabPaddingLeftAndRight(left: Int, right: Int) {
        tabPaddingLeft = left
        tabPaddingRight = right
        // The first child is taken as the strip that holds the tab views; without it nothing is
        // padded now.
        val strip = getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until strip.childCount) applyPadding(i)
    }

    override fun addTab(tab: Tab, position: Int, setSelected: Boolean) {
        super.addTab(tab, position, setSelected)
        // Runs after super has inserted the tab view at that index; top and bottom padding are
        // kept.
        applyPadding(position)
    }

    private fun applyPadding(index: Int) {
        if (tabPaddingLeft < 0) return
        val strip = getChildAt(0) as? ViewGroup ?: return
        val tabView = strip.getChildAt(index) ?: return
        tabView.setPadding(tabPaddingLeft, tabView.paddingTop, tabPaddingRight, tabView.paddingBottom)
    }
}
