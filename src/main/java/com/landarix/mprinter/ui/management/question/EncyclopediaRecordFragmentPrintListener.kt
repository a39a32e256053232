/*
 * Listens to the print dialog and only reacts to a change in print direction. It sets the
 * fragment's flag, saves the direction under SP_PRINT_DIRECTION, and then asks the fragment to
 * relayout its HTML for the dialog. The stem, analysis and comment toggles do nothing.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.SPUtils
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog

class EncyclopediaRecordFragmentPrintListener(
    private val dialog: EncyclopediaRecordFragmentPrintDialog,
    private val fragment: EncyclopediaRecordFragment
) : PrinterWithCallbackDialog.OnValueChangeListener {

    override fun onComposeChange(isHor: Boolean) {
        fragment.mIsHorPrint = isHor
        // This reads back the field it just set, so the saved preference always matches the
        // fragment's flag.
        if (fragment.mIsHorPrint) {
            SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_HORIZONTAL")
        } else {
            SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
        }
        // Relayout comes after the flag and the preference are updated, so anything reading
        // mIsHorPrint during relayout sees the new direction.
        fragment.relayoutHtml(dialog)
    }

    override fun onStemCheckChange(stem: Boolean) {}

    override fun onAnalysisCheckChange(analysis: Boolean) {}

    override fun onCommentCheckChange(comment: Boolean) {}
}
