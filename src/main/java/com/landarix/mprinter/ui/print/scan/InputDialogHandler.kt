/*
 * Fills the dialog used to add or edit a label's text: it sets an optional title and prefills the
 * input with the existing value's name when editing. The confirm button gets an
 * InputModifyClickListener holding this handler and the input view, so the text is read only when
 * it is clicked.
 */
package com.landarix.mprinter.ui.print.scan

import android.text.InputFilter
import android.text.TextUtils
import android.widget.EditText
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionEvaluate
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder
import top.limuyang2.ldialog.base.setOnClickListener
import top.limuyang2.ldialog.base.setText

/**
 * 编辑属性弹框
 */
class InputDialogHandler(
    val fragment: SaveSubjectFragment,
    val title: String?,
    val value: QuestionEvaluate.Value?,
    val propertyKeyId: String
) : ViewHandlerListener() {

    override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
        //取消
        holder.setOnClickListener(R.id.btn_cancel, InputCancelClickListener(dialog))
        // A null or empty title leaves the layout's own title text in place.
        if (!title.isNullOrEmpty()) {
            holder.setText(R.id.tv_title, title)
        }
        val inputView = holder.getView<EditText>(R.id.et_input)
        holder.setOnClickListener(
            R.id.btn_modify, InputModifyClickListener(this, inputView, dialog)
        )
        // A non-null value means edit mode, with its name shown and the cursor placed at the end;
        // otherwise the confirm button is relabelled for adding.
        if (value != null) {
            var propertyValueName = ""
            // A null or empty name stays an empty string, so the !! below only runs on a non-empty
            // name.
            if (!TextUtils.isEmpty(value.propertyValueName)) {
                propertyValueName = value.propertyValueName!!
            }
            inputView.setText(propertyValueName)
            inputView.setSelection(propertyValueName.length)
        } else {
            //保存
            holder.setText(R.id.btn_modify, R.string.add_to)
        }
        // Limits typed input to 4 characters. The filter is set after the prefill, so a longer
        // existing name stays as set, because filters only apply to later changes.
        inputView.setFilters(arrayOf(InputFilter.LengthFilter(4)))
    }
}
