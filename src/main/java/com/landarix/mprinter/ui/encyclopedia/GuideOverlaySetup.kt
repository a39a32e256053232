/*
 * Configures a tour-guide Overlay when invoked: click blocking, hole click-through, style, frame
 * background and corner drawables, then a close listener.
 */
package com.landarix.mprinter.ui.encyclopedia

import tourguide.tourguide.Overlay

@Suppress("UNCHECKED_CAST")
class GuideOverlaySetup(private val setup: TourGuideSetup) : (Overlay) -> Unit {

    val activity get() = setup.activity

    override fun invoke(overlay: Overlay) {
        overlay.disableClick(GuideStepTwoOverlayClickable)
        overlay.disableClickThroughHole(GuideStepTwoDisableOutsideTouch)
        overlay.style(GuideStepTwoOverlayStyle)
        overlay.frameBackgroundResource(GuideStepTwoFrameDrawable)
        overlay.topRightDrawable(GuideStepTwoTopRightIcon)
        overlay.bottomLeftDrawable(GuideStepTwoBottomLeftIcon)
        // The listener receives this instance, whose activity property reads through to the
        // setup's activity.
        overlay.onClickListener(GuideStepTwoCloseListener(this))
    }
}
