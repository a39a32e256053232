/*
 * Returns the frame drawable id for the second-guide overlay background.
 */
package com.landarix.mprinter.ui.main

import com.landarix.mprinter.R

object InitGuide2OverlayFrameBackground: (() -> Int) by { R.drawable.frame }
