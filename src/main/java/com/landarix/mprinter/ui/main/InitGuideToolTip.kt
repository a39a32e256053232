/*
 * Configures the first guide's tooltip with no shadow, a custom view inflated from tips_view, and
 * top gravity.
 */
package com.landarix.mprinter.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import com.landarix.mprinter.R
import tourguide.tourguide.ToolTip

class InitGuideToolTip(
        val config: InitGuideTourGuide
): ((ToolTip) -> Unit) {
    override fun invoke(toolTip: ToolTip) {
        toolTip.shadow(InitGuideToolTipShadow)

        // Needs the fragment attached so its context is available for inflation; the null root
        // means no parent supplies layout params.
        val viewGroup = LayoutInflater.from(config.fragment.context).inflate(R.layout.tips_view, null) as ViewGroup
        toolTip.setCustomView(viewGroup)

        toolTip.gravity(InitGuideToolTipGravity)
    }
}
