/*
 * Returns the frame drawable id for the first-guide overlay background.
 */
package com.landarix.mprinter.ui.main

import com.landarix.mprinter.R

object InitGuideOverlayFrameBackground: (() -> Int) by { R.drawable.frame }
