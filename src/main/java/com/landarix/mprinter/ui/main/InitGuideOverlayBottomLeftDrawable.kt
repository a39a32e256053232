/*
 * Returns the bottom-left mipmap resource id for the first-guide overlay.
 */
package com.landarix.mprinter.ui.main

import com.landarix.mprinter.R

object InitGuideOverlayBottomLeftDrawable: (() -> Int) by { R.mipmap.bottom_left }
