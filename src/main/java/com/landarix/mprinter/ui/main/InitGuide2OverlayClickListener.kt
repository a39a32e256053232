/*
 * Closes the second guide when its overlay is clicked, passing control to the parent
 * MainFragment's initGuide.
 */
package com.landarix.mprinter.ui.main

import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.extensions.put

class InitGuide2OverlayClickListener(
        val provider: InitGuide2OverlayClickListenerProvider
): View.OnClickListener {
    override fun onClick(v: View?) {
        provider.overlay.config.fragment.tourGuideEncyclopedias.cleanUp()
        (provider.overlay.config.fragment.parentFragment as MainFragment).initGuide()

        val pref = App.instance.preferences
        // Saved only after the handoff above returns, so an exception there leaves the flag unset.
        pref.put("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true)
    }
}
