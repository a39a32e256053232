/*
 * Closes the given dialog on click, allowing the dismiss even after state has been saved.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog

class InputCancelClickListener(private val dialog: BaseLDialog<*>) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
    }
}
