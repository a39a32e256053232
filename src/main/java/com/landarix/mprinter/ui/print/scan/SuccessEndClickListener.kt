/*
 * Ends shooting by closing the success dialog and finishing the activity that hosts the fragment.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog

class SuccessEndClickListener(
    private val fragment: SaveSubjectFragment,
    private val dialog: BaseLDialog<*>
) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
        //结束拍摄
        val context = fragment.activity
        // If the fragment has no activity, only the dialog closes.
        if (context != null) {
            context.finish()
        }
    }
}
