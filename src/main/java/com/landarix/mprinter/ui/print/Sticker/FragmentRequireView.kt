package com.landarix.mprinter.ui.print.Sticker

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view, for the panels here that extend the support library's plain Fragment
 * (which has no requireView in version 28). Throws when the view is not created yet or already
 * destroyed.
 */
internal fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
