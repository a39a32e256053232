/*
 * Applies each option change in the print dialog to QuestionDetailFragment: the stem and
 * other-part checks call the fragment's show or hide methods, and the layout switch stores the
 * direction both in mIsHorPrint and in SPUtils preferences. In each of these three handlers the
 * fragment is changed before relayoutHtml runs.
 */
package com.landarix.mprinter.ui.print.scan

import com.blankj.utilcode.util.SPUtils
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog

/**
 * 绑定事件
 */
class QuestionDetailFragmentPrintListener(
    private val dialog: QuestionDetailFragmentPrintDialog,
    private val fragment: QuestionDetailFragment
) : PrinterWithCallbackDialog.OnValueChangeListener {
    override fun onStemCheckChange(stem: Boolean) {
        if (stem) {
            fragment.showStem()
        } else {
            fragment.hideStem()
        }
        // Every toggle ends by re-laying out the HTML against this dialog.
        fragment.relayoutHtml(dialog)
    }

    override fun onCommentCheckChange(comment: Boolean) {
        if (comment) {
            fragment.showOther()
        } else {
            fragment.hideOther()
        }
        fragment.relayoutHtml(dialog)
    }

    override fun onComposeChange(isHor: Boolean) {
        // Set first, since the branch below reads the field back and relayoutHtml comes after it.
        fragment.mIsHorPrint = isHor
        if (fragment.mIsHorPrint) {
            // The direction is also saved under SP_PRINT_DIRECTION, so it persists beyond this
            // screen.
            SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_HORIZONTAL")
        } else {
            SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
        }
        fragment.relayoutHtml(dialog)
    }

    /**
     * Toggling analysis has no effect on this screen.
     */
    override fun onAnalysisCheckChange(analysis: Boolean) {}
}
