/*
 * onSelected and onDeselected jump to the full or minimum state. onLeave and onEnter move between
 * those states by the swipe fraction.
 */
package com.landarix.mprinter.widget.indicator.builder.commonnavigator.titles

import android.animation.ArgbEvaluator
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import com.landarix.mprinter.widget.indicator.builder.commonnavigator.abs.IPagerTitleView

/**
 * A tab title whose colour moves from normalColor to selectedColor and whose size grows to full
 * scale as its page is reached.
 */
class ScaleTransitionPagerTitleView(context: Context) : TextView(context), IPagerTitleView {

    /**
     * Both colours start at 0, which is fully transparent, so they need setting before the title
     * is shown.
     */
    var normalColor = 0
    var selectedColor = 0
    /**
     * Scale of an unselected title; a selected one is at 1.
     */
    var minScale = 0.75f

    private val evaluator = ArgbEvaluator()

    init {
        gravity = Gravity.CENTER
        val padding = (10 * context.resources.displayMetrics.density).toInt()
        setPadding(padding, 0, padding, 0)
        setSingleLine()
    }

    override fun onSelected(index: Int, totalCount: Int) {
        setTextColor(selectedColor)
        scaleX = 1f
        scaleY = 1f
    }

    override fun onDeselected(index: Int, totalCount: Int) {
        setTextColor(normalColor)
        scaleX = minScale
        scaleY = minScale
    }

    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {
        // ArgbEvaluator blends each colour channel. With minScale 0.75 and leavePercent 0.4, the
        // scale is 1 - 0.25 * 0.4 = 0.9.
        setTextColor(evaluator.evaluate(leavePercent, selectedColor, normalColor) as Int)
        val scale = 1f + (minScale - 1f) * leavePercent
        scaleX = scale
        scaleY = scale
    }

    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {
        setTextColor(evaluator.evaluate(enterPercent, normalColor, selectedColor) as Int)
        // Mirrors onLeave: at enterPercent 0.4 the scale is 0.75 + 0.25 * 0.4 = 0.85.
        val scale = minScale + (1f - minScale) * enterPercent
        scaleX = scale
        scaleY = scale
    }
}
