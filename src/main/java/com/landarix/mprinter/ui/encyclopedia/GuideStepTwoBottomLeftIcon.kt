/*
 * Supplies the bottom-left corner icon for the guide's second step.
 */
package com.landarix.mprinter.ui.encyclopedia

import com.landarix.mprinter.R

internal object GuideStepTwoBottomLeftIcon : (() -> Int) {
    override fun invoke() = R.mipmap.bottom_left
}
