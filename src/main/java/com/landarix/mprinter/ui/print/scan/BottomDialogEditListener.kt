/*
 * Click handler that closes this dialog and opens the fragment's input dialog for the same key and
 * value.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog

internal class BottomDialogEditListener(private val outer: BottomDialogHandler,
                                        private val dialog: BaseLDialog<*>) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismissAllowingStateLoss()
        outer.fragment.showInputDialog(outer.propertyKeyId, outer.value)
    }
}
