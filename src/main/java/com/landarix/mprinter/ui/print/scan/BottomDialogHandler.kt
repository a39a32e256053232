/*
 * Fills a bottom sheet dialog for one property value by attaching edit, delete and cancel click
 * listeners to its three text views.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionEvaluate
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder
import top.limuyang2.ldialog.base.setOnClickListener

/**
 * 底部弹框
 */
class BottomDialogHandler(
    val fragment: SaveSubjectFragment,
    val propertyKeyId: String,
    val value: QuestionEvaluate.Value
) : ViewHandlerListener() {
    /**
     * The edit and delete listeners receive this handler so they can read the fragment, key id and
     * value it holds, while cancel needs only the dialog.
     */
    override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
        //编辑
        holder.setOnClickListener(R.id.tv_editer, BottomDialogEditListener(this, dialog))
        //删除
        holder.setOnClickListener(R.id.tv_delete, BottomDialogDeleteListener(this, dialog))
        //取消
        holder.setOnClickListener(R.id.tv_cancel, BottomDialogCancelListener(dialog))
    }
}
