package com.landarix.mprinter.ui.encyclopedia

import tourguide.tourguide.Overlay

@Suppress("UNCHECKED_CAST")
class GuideOverlaySetup(private val setup: TourGuideSetup) : (Overlay) -> Unit {

    /**
     * Read through the parent setup on every access rather than stored here.
     */
    val activity get() = setup.activity

    override fun invoke(overlay: Overlay) {
        overlay.disableClick(DisableClickAction)
        overlay.disableClickThroughHole(DisableClickThroughHoleAction)
        overlay.style(OverlayStyleAction)
        overlay.frameBackgroundResource(FrameBackgroundAction)
        overlay.topRightDrawable(TopRightDrawableAction)
        overlay.bottomLeftDrawable(BottomLeftDrawableAction)
        // Only the click action receives this setup; the others take no arguments.
        overlay.onClickListener(OverlayClickAction(this))
    }
}
