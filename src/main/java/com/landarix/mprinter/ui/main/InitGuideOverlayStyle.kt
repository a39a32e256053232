/*
 * Returns the rounded-rectangle highlight shape for the first-guide overlay.
 */
package com.landarix.mprinter.ui.main

import tourguide.tourguide.Overlay

object InitGuideOverlayStyle: (() -> Overlay.Style) by { Overlay.Style.ROUNDED_RECTANGLE }
