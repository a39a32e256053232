/*
 * Click handler that dismisses the given dialog through dismissAllowingStateLoss rather than plain
 * dismiss.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog

internal class BottomDialogCancelListener(private val dialog: BaseLDialog<*>) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
    }
}
