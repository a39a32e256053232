/*
 * Returns false, so the second-guide tooltip is drawn without a shadow.
 */
package com.landarix.mprinter.ui.main

object InitGuide2ToolTipShadow: (() -> Boolean) by { false }
