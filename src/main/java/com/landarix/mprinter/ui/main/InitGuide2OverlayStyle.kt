/*
 * Returns the rounded-rectangle highlight shape for the second-guide overlay.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.Overlay

object InitGuide2OverlayStyle: (() -> Overlay.Style) by { Overlay.Style.ROUNDED_RECTANGLE }
