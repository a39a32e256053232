/*
 * Handles long presses on the source-of-error tags. An editable tag other than the last opens the
 * bottom dialog for that value, titled by tv_error's tag. A non-editable tag shows a toast
 * instead.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import android.widget.TextView

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout

class SourceOfErrorLongClickListener(
    private val fragment: SaveSubjectFragment
) : TagFlowLayout.OnTagLongClickListener {
    override fun onTagLongClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
        // The value is read before any check, so position must be a valid index into
        // sourceOfErrorData.
        val label = fragment.sourceOfErrorData[position]
        if (fragment.sourceOfErrorData.size - 1 != position && label.editable) {
            val tvError = fragment.view!!.findViewById<TextView>(R.id.tv_error)
            val title = tvError.tag as String
            fragment.showBottomDialog(title, label)
        } else if (!label.editable) {
            ToastUtils.showLong(R.string.the_attribute_value_is_not_editable)
        }

        return true
    }

}
