/*
 * Click listener with an empty body, so a click on its view does nothing.
 */
package com.landarix.mprinter.ui.main

import android.view.View

internal object EmptyClickListener1 : View.OnClickListener {
    override fun onClick(view: View) {}
}
