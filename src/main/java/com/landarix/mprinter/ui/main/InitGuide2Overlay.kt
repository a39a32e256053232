/*
 * Configures the TourGuide overlay for the second guide, using the fixed InitGuide2Overlay*
 * settings, and attaches a click listener provider whose listener closes this guide and hands off
 * to the parent fragment.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.Overlay

class InitGuide2Overlay(
        val config: InitGuide2TourGuide
): ((Overlay) -> Unit) {
    override fun invoke(overlay: Overlay) {
        overlay.disableClick(InitGuide2OverlayDisableClick)
        overlay.disableClickThroughHole(InitGuide2OverlayDisableClickThroughHole)
        overlay.style(InitGuide2OverlayStyle)
        overlay.frameBackgroundResource(InitGuide2OverlayFrameBackground)
        overlay.topRightDrawable(InitGuide2OverlayTopRightDrawable)
        overlay.bottomLeftDrawable(InitGuide2OverlayBottomLeftDrawable)
        overlay.onClickListener(InitGuide2OverlayClickListenerProvider(this))
    }
}
