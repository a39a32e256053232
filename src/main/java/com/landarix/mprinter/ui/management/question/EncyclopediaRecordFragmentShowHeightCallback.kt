/*
 * Turns a height string returned by the page into a print length on the dialog, but only while the
 * dialog is showing.
 */
package com.landarix.mprinter.ui.management.question

import android.webkit.ValueCallback

import com.landarix.mprinter.dialog.PrinterWithCallbackDialog

class EncyclopediaRecordFragmentShowHeightCallback(
    private val dialog: PrinterWithCallbackDialog?
) : ValueCallback<String> {

    override fun onReceiveValue(p0: String?) {
        dialog?.let { dlg ->
            if (dlg.isShowing) {
                val parseInt = p0!!.toInt()
                // A height of "5000" gives 5000 * 0.12 / 1000 = 0.6. The input must be a non-null
                // integer string.
                dlg.setPrintLength(parseInt * 0.12f / 1000)
            }
        }
    }
}
