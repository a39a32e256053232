/*
 * Sets up the first guide step's tooltip with no shadow, a custom view inflated from the activity,
 * and bottom gravity.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.landarix.mprinter.R
import tourguide.tourguide.ToolTip

internal class InitGuideTooltip(private val initStep: TourGuideSetup) : (ToolTip) -> Unit {
    override fun invoke(tip: ToolTip) {
        tip.shadow { false }
        // With a null parent, the root layout params in tips_view2 are not applied.
        tip.setCustomView(LayoutInflater.from(initStep.activity).inflate(R.layout.tips_view2, null) as ViewGroup)
        tip.gravity { Gravity.BOTTOM }
    }
}
