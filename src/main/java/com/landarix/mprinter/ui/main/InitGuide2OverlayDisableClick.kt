/*
 * Returns true, the disableClick setting for the second-guide overlay.
 */
package com.landarix.mprinter.ui.main

object InitGuide2OverlayDisableClick: (() -> Boolean) by { true }
