/*
 * Sets up the first guide with the click technique, then its tooltip and overlay, which share this
 * fragment holder.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.TourGuide

class InitGuideTourGuide(
        val fragment: PrintNewFragment
): ((TourGuide) -> Unit) {
    override fun invoke(tourGuide: TourGuide) {
        tourGuide.setTechnique(TourGuide.Technique.CLICK)
        tourGuide.toolTip(InitGuideToolTip(this))
        tourGuide.overlay(InitGuideOverlay(this))
    }
}
