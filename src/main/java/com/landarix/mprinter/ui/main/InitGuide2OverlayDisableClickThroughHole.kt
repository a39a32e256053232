/*
 * Returns true, the disableClickThroughHole setting for the second-guide overlay.
 */
package com.landarix.mprinter.ui.main

object InitGuide2OverlayDisableClickThroughHole: (() -> Boolean) by { true }
