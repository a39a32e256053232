/*
 * Answers true so the second step's overlay takes clicks.
 */
package com.landarix.mprinter.ui.encyclopedia

internal object GuideStepTwoOverlayClickable : (() -> Boolean) {
    override fun invoke() = true
}
