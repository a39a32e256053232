/*
 * Turns a height string delivered to a ValueCallback into the print length the dialog shows.
 * Nothing happens when the dialog is null or not showing, so a result arriving after it closes is
 * dropped.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog

/**
 * 根据HTML页面高度修改dialog中显示的值
 */
internal class QuestionDetailFragmentShowHeightCallback(private val dialog: PrinterWithCallbackDialog?) :
    ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        if (dialog != null && dialog.isShowing) {
            // Throws NumberFormatException unless value is a plain integer string.
            val paperHeightValue = value.toInt()
            // Example: 5000 gives 5000 × 0.12 / 1000 = 0.6.
            dialog.setPrintLength(paperHeightValue * 0.12f / 1000)
        }
    }
}
