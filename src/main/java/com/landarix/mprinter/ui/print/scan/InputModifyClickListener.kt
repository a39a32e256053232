/*
 * Handles the dialog's confirm button. It reads the typed text and shows a toast, keeping the
 * dialog open, when the text is empty. Otherwise it passes the key id, value id and text to the
 * fragment's modifyOrSaveLabel and then closes the dialog.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import top.limuyang2.ldialog.base.BaseLDialog

class InputModifyClickListener(
    private val handler: InputDialogHandler,
    private val input: EditText,
    private val dialog: BaseLDialog<*>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val inputValue = input.text.toString()
        val propertyValueId = handler.value?.propertyValueId ?: ""
        // Only an empty string is rejected, so text made only of spaces is accepted.
        if (inputValue.isEmpty()) {
            ToastUtils.showLong(R.string.please_enter_the_label_content)
        } else {
            handler.fragment.modifyOrSaveLabel(
                handler.propertyKeyId,
                propertyValueId,
                inputValue
            )
            //修改
            dialog.dismissAllowingStateLoss()
        }
    }
}
