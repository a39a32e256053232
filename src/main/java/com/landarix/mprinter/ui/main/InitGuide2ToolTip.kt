/*
 * Configures the second guide's tooltip with no shadow, a custom view inflated from tips_view1,
 * and top gravity.
 */
package com.landarix.mprinter.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import com.landarix.mprinter.R
import tourguide.tourguide.ToolTip

class InitGuide2ToolTip(
        val config: InitGuide2TourGuide
): ((ToolTip) -> Unit) {
    override fun invoke(toolTip: ToolTip) {
        toolTip.shadow(InitGuide2ToolTipShadow)

        // Needs the fragment attached so its context is available for inflation; the null root
        // means no parent supplies layout params.
        val viewGroup = LayoutInflater.from(config.fragment.context).inflate(R.layout.tips_view1, null) as ViewGroup
        toolTip.setCustomView(viewGroup)

        toolTip.gravity(InitGuide2ToolTipGravity)
    }
}
