/*
 * Returns true, the disableClickThroughHole setting for the first-guide overlay.
 */
package com.landarix.mprinter.ui.main

object InitGuideOverlayDisableClickThroughHole: (() -> Boolean) by { true }
