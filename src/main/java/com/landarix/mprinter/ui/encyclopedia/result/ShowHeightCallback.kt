package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

import com.landarix.mprinter.dialog.PrinterWithCallbackDialog

internal class ShowHeightCallback(val dialog: PrinterWithCallbackDialog?) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

        if ((dialog!=null) && dialog.isShowing){
            // Throws when the page returns null or a non-integer; "5000" gives length
            // 0.12*5000/1000 = 0.6.
            val toInt = value!!.toInt()
            // scale the height reported by the page to the print length
            dialog?.setPrintLength(0.12f * toInt / 1000)
        }

    }

}
