/*
 * bind adds one listener that relays all three page callbacks to the indicator, so calling it
 * twice adds two listeners.
 */
package com.landarix.mprinter.widget.indicator

import android.support.v4.view.ViewPager

/**
 * Forwards a ViewPager's page events to a MagicIndicator, and shows the pager's current page at
 * once.
 */
object ViewPagerHelper {
    @JvmStatic
    fun bind(magicIndicator: MagicIndicator?, viewPager: ViewPager) {
        // A null indicator makes bind do nothing.
        if (magicIndicator == null) return
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                magicIndicator.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                magicIndicator.onPageScrollStateChanged(state)
            }
        })
        // Reports the page already showing, so the indicator matches it before the first swipe.
        magicIndicator.onPageSelected(viewPager.currentItem)
    }
}
