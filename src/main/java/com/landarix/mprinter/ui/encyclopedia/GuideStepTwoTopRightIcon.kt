/*
 * Supplies the top-right corner icon for the guide's second step.
 */
package com.landarix.mprinter.ui.encyclopedia

import com.landarix.mprinter.R

internal object GuideStepTwoTopRightIcon : (() -> Int) {
    override fun invoke() = R.mipmap.top_right
}
