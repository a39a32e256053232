/*
 * Creates a new click listener on each invoke, linked back through this provider to its overlay.
 */
package com.landarix.mprinter.ui.main

import android.view.View

class InitGuide2OverlayClickListenerProvider(
        val overlay: InitGuide2Overlay
): (() -> View.OnClickListener) {
    override fun invoke(): View.OnClickListener {
        return InitGuide2OverlayClickListener(this)
    }
}
