/*
 * Click handler that asks the owning fragment to delete the selected label, then closes the
 * dialog.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import top.limuyang2.ldialog.base.BaseLDialog

internal class BottomDialogDeleteListener(private val outer: BottomDialogHandler,
                                          private val dialog: BaseLDialog<*>) : View.OnClickListener {

    override fun onClick(v: View) {
        val propertyValueId = outer.value.propertyValueId
        // Without a value id nothing is deleted and the dialog stays open.
        if (propertyValueId != null) {
            outer.fragment.deleteLabel(outer.propertyKeyId, propertyValueId)
            dialog.dismissAllowingStateLoss()
        }
    }
}
