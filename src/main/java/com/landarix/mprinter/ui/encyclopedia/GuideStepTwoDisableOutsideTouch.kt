/*
 * Answers true to turn off touches outside the second step's highlight.
 */
package com.landarix.mprinter.ui.encyclopedia

internal object GuideStepTwoDisableOutsideTouch : (() -> Boolean) {
    override fun invoke() = true
}
