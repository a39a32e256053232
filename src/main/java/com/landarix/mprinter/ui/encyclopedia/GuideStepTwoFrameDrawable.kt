/*
 * Supplies the frame drawable for the guide's second step.
 */
package com.landarix.mprinter.ui.encyclopedia

import com.landarix.mprinter.R

internal object GuideStepTwoFrameDrawable : (() -> Int) {
    override fun invoke() = R.drawable.frame
}
