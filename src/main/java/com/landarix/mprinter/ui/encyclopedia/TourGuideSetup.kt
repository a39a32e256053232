/*
 * Sets a TourGuide to the click technique, then attaches a tooltip and an overlay, each built from
 * this instance, which carries the activity.
 */
package com.landarix.mprinter.ui.encyclopedia

import tourguide.tourguide.TourGuide

@Suppress("UNCHECKED_CAST")
class TourGuideSetup(val activity: EncyclopediaActivity) : (TourGuide) -> Unit {

    override fun invoke(tourGuide: TourGuide) {
        tourGuide.setTechnique(TourGuide.Technique.CLICK)
        tourGuide.toolTip(InitGuideTooltip(this))
        tourGuide.overlay(GuideOverlaySetup(this))
    }
}
