/*
 * MagicIndicator relays pager events through this contract. It calls onAttachToMagicIndicator
 * after adding a View navigator as its child, and onDetachFromMagicIndicator when replacing it.
 */
package com.landarix.mprinter.widget.indicator

/**
 * What a MagicIndicator shows: it hears the pager's scroll and selection and is attached to the
 * indicator as its only child.
 */
interface IPagerNavigator {
    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
    fun onPageSelected(position: Int)
    fun onPageScrollStateChanged(state: Int)
    fun onAttachToMagicIndicator()
    fun onDetachFromMagicIndicator()
    fun notifyDataSetChanged()
}
