/*
 * A printer dialog that, on confirm, passes its current concentration and count to the owning
 * EncyclopediaRecordFragment's print method. It then fires the analytics event through
 * sendEventToMob. The constructor values go straight to PrinterWithCallbackDialog.
 */
package com.landarix.mprinter.ui.management.question

import android.content.Context
import android.support.v4.app.FragmentActivity

import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob

class EncyclopediaRecordFragmentPrintDialog(
    private val activity: FragmentActivity,
    context: Context,
    concentration: Int,
    printLength: Float,
    isHorizontal: Boolean,
    private val fragment: EncyclopediaRecordFragment
) : PrinterWithCallbackDialog(context, concentration, printLength, isHorizontal) {

    override fun onConfirm() {
        // Print runs before the event is sent, so the event goes out once print has returned
        // normally.
        fragment.print(getConcentration(), getCount())
        "ac_filterResult_printComplete".sendEventToMob()
    }
}
