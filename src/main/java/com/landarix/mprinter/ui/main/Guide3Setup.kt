/*
 * Sets up one step of a TourGuide walkthrough on the print fragment. It adds a bottom tooltip
 * built from an inflated tips layout and a rounded-rectangle overlay that blocks clicks. A click
 * on the overlay ends this tour, starts the parent MainFragment's guide and saves a preference
 * flag.
 */
package com.landarix.mprinter.ui.main

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.put
import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

internal class Guide3Setup(val fragment: PrintNewFragment) : (TourGuide) -> Unit {
    override fun invoke(tourGuide: TourGuide) {
        tourGuide.setTechnique(TourGuide.Technique.CLICK)
        tourGuide.toolTip {
            shadow { false }
            // Inflated with a null parent, so the layout's root params are not applied; the cast
            // needs the root to be a ViewGroup.
            val customView = LayoutInflater.from(fragment.context).inflate(R.layout.tips_view1_1, null)
            setCustomView(customView as ViewGroup)
            gravity { Gravity.BOTTOM }
        }
        tourGuide.overlay {
            disableClick { true }
            disableClickThroughHole { true }
            style { Overlay.Style.ROUNDED_RECTANGLE }
            frameBackgroundResource { R.drawable.frame }
            topRightDrawable { R.mipmap.top_right }
            bottomLeftDrawable { R.mipmap.bottom_left }
            onClickListener {
                View.OnClickListener {
                    // This tour is removed before the parent's guide is started.
                    fragment.tourGuideEncyclopedias.cleanUp()
                    (fragment.parentFragment as MainFragment).initGuide()
                    App.instance.preferences.put("PRINTNEWFRAGMENT_SHOWED_GUIDE_2", true)
                }
            }
        }
    }
}
