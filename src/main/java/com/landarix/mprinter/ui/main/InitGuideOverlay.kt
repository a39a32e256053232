/*
 * Configures the TourGuide overlay for the first guide, using the fixed InitGuideOverlay*
 * settings, and attaches a click listener provider whose listener closes this guide and starts the
 * second one.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.Overlay

class InitGuideOverlay(
        val config: InitGuideTourGuide
): ((Overlay) -> Unit) {
    override fun invoke(overlay: Overlay) {
        overlay.disableClick(InitGuideOverlayDisableClick)
        overlay.disableClickThroughHole(InitGuideOverlayDisableClickThroughHole)
        overlay.style(InitGuideOverlayStyle)
        overlay.frameBackgroundResource(InitGuideOverlayFrameBackground)
        overlay.topRightDrawable(InitGuideOverlayTopRightDrawable)
        overlay.bottomLeftDrawable(InitGuideOverlayBottomLeftDrawable)
        overlay.onClickListener(InitGuideOverlayClickListenerProvider(this))
    }
}
