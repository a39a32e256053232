/*
 * Returns Gravity.TOP as the placement of the second-guide tooltip.
 */
package com.landarix.mprinter.ui.main

import android.view.Gravity

object InitGuide2ToolTipGravity: (() -> Int) by { Gravity.TOP }
