/*
 * Returns Gravity.TOP as the placement of the first-guide tooltip.
 */
package com.landarix.mprinter.ui.main

import android.view.Gravity

object InitGuideToolTipGravity: (() -> Int) by { Gravity.TOP }
