/*
 * Hides the soft keyboard through the fragment whenever the input dialog is dismissed.
 */
package com.landarix.mprinter.ui.print.scan

import android.content.DialogInterface
import com.landarix.mprinter.api.responder.QuestionEvaluate
import top.limuyang2.ldialog.base.OnDialogDismissListener

class InputDialogDismissListener(
    private val fragment: SaveSubjectFragment,
    private val title: String?,
    private val value: QuestionEvaluate.Value?,
    private val propertyKeyId: String
) : OnDialogDismissListener() {
    /**
     * Runs on every dismissal, whichever button or action closed the dialog, so the keyboard is
     * hidden in each case.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        fragment.hideSoftInput()
    }
}
