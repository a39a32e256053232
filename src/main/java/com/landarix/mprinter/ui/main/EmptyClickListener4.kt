/*
 * The same no-op click listener, but onClick takes a nullable view.
 */
package com.landarix.mprinter.ui.main

import android.view.View

internal object EmptyClickListener4 : View.OnClickListener {
    override fun onClick(v: View?) {}
}
