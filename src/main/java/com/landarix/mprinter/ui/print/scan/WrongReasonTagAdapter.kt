/*
 * Builds the wrong-reason tags from the item_tag layout, each labelled with its value's
 * propertyValueName, with no position styled differently.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionEvaluate
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class WrongReasonTagAdapter(
    private val fragment: SaveSubjectFragment,
    private val inflater: LayoutInflater,
    data: MutableList<QuestionEvaluate.Value>?
) : TagAdapter<QuestionEvaluate.Value>(data) {
    override fun getView(parent: FlowLayout?, position: Int, t: QuestionEvaluate.Value?): View {
        val tv = inflater.inflate(R.layout.item_tag, parent, false) as TextView
        // A null value leaves the text that the item_tag layout defines.
        t?.let {
            tv.text = it.propertyValueName
        }
        return tv
    }

    override fun setSelected(position: Int, t: QuestionEvaluate.Value?): Boolean {
        // With BUNDLE_FROM_CAMERA set, no tag starts selected. Otherwise a tag is preselected only
        // when its value is non-null and isChecked is true.
        if (QuestionDetailFragment.BUNDLE_FROM_CAMERA) {
            return false
        }
        return t?.isChecked == true
    }
}
