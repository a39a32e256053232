/*
 * Returns the top-right mipmap resource id for the second-guide overlay.
 */
package com.landarix.mprinter.ui.main

import com.landarix.mprinter.R

object InitGuide2OverlayTopRightDrawable: (() -> Int) by { R.mipmap.top_right }
