package com.landarix.mprinter.ui.print.Sticker

import android.view.View

/**
 * Shared stateless instance that can be set on many views.
 */
object EmptyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // An empty OnClickListener; setting it only makes the view clickable.
    }
}
