/*
 * Picks the rounded-rectangle overlay shape for the guide's second step.
 */
package com.landarix.mprinter.ui.encyclopedia

import tourguide.tourguide.Overlay

internal object GuideStepTwoOverlayStyle : (() -> Overlay.Style) {
    override fun invoke() = Overlay.Style.ROUNDED_RECTANGLE
}
