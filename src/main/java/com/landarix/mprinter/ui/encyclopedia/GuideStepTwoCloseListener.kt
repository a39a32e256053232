/*
 * Builds the close listener for the guide's second step: a click tears down the activity's tour
 * guide, then stores a flag in preferences.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.extensions.put

internal class GuideStepTwoCloseListener(private val secondStep: GuideOverlaySetup) : (() -> View.OnClickListener) {
    override fun invoke(): View.OnClickListener =
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The guide is reached through the step setup's activity on every click.
                    secondStep.activity.tourGuide.cleanUp()
                    // Remember that the guide was shown so it is not displayed again
                    App.instance.preferences.put("ENCYCLOPEDIAACTIVITY_SHOWED_GUIDE", true)
                }
            }
}
