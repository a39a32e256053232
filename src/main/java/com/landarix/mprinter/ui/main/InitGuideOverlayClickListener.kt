/*
 * Closes the first guide when its overlay is clicked, starts the second guide on the same
 * fragment, then records the first as shown.
 */
package com.landarix.mprinter.ui.main

import android.view.View
import com.landarix.mprinter.App
import com.landarix.mprinter.extensions.put

class InitGuideOverlayClickListener(
        val provider: InitGuideOverlayClickListenerProvider
): View.OnClickListener {
    override fun onClick(v: View?) {
        provider.overlay.config.fragment.tourGuideSourch.cleanUp()
        provider.overlay.config.fragment.initGuide2()

        val pref = App.instance.preferences
        pref.put("PRINTNEWFRAGMENT_SHOWED_GUIDE", true)
    }
}
