/*
 * Sets up the second guide with the click technique, then its tooltip and overlay, which share
 * this fragment holder.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.TourGuide

class InitGuide2TourGuide(
        val fragment: PrintNewFragment
): ((TourGuide) -> Unit) {
    override fun invoke(tourGuide: TourGuide) {
        tourGuide.setTechnique(TourGuide.Technique.CLICK)
        tourGuide.toolTip(InitGuide2ToolTip(this))
        tourGuide.overlay(InitGuide2Overlay(this))
    }
}
