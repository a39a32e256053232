/*
 * Returns false, so the first-guide tooltip is drawn without a shadow.
 */
package com.landarix.mprinter.ui.main

object InitGuideToolTipShadow: (() -> Boolean) by { false }
