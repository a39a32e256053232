/*
 * Fills the save-success dialog's two buttons. The left one, labelled end filming, finishes the
 * fragment's activity through SuccessEndClickListener, and the right one, continue filming,
 * returns to the camera screen through SuccessContinueClickListener.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.R
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder
import top.limuyang2.ldialog.base.setOnClickListener
import top.limuyang2.ldialog.base.setText

/**
 * 保存成功弹框
 */
class SuccessDialogHandler(private val fragment: SaveSubjectFragment) : ViewHandlerListener() {
    override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
        // The labels are set in code, replacing whatever text the layout defines.
        holder.setText(R.id.tv_left, R.string.end_filming)
        holder.setText(R.id.tv_right, R.string.continue_filming)
        holder.setOnClickListener(R.id.tv_left, SuccessEndClickListener(fragment, dialog))
        holder.setOnClickListener(R.id.tv_right, SuccessContinueClickListener(dialog))
    }
}
