/*
 * Connects the print settings dialog to QuestionDetailFragment: confirming hands the dialog's
 * values to the fragment's print and then calls sendEventToMob on a fixed event name. The
 * constructor values go straight to PrinterWithCallbackDialog.
 */
package com.landarix.mprinter.ui.print.scan

import android.content.Context
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob

/**
 * 打印配置弹框，确认后开始打印
 */
class QuestionDetailFragmentPrintDialog(
    context: Context,
    concentration: Int,
    length: Float,
    lengthFixable: Boolean,
    private val fragment: QuestionDetailFragment
) : PrinterWithCallbackDialog(context, concentration, length, lengthFixable) {
    /**
     * concentration and count are read from the dialog at confirm time. The completion event is
     * sent after print is called.
     */
    override fun onConfirm() {
        fragment.print(getConcentration(), getCount())
        "ac_questionDetail1_printComplete".sendEventToMob()
    }
}
