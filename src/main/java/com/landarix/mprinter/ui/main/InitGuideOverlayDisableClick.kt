/*
 * Returns true, the disableClick setting for the first-guide overlay.
 */
package com.landarix.mprinter.ui.main

object InitGuideOverlayDisableClick: (() -> Boolean) by { true }
