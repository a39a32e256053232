/*
 * Builds the wrong-reason tags from the item_tag layout, labelled with propertyValueName, and
 * styles the last position with tag_bg_1 and the bottom colour. Preselection follows each value's
 * isChecked flag. When QuestionDetailFragment.BUNDLE_FROM_CAMERA is set, no tag starts selected.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.QuestionEvaluate
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class WrongReasonLastTagAdapter(
    private val fragment: SaveSubjectFragment,
    private val inflater: LayoutInflater,
    data: MutableList<QuestionEvaluate.Value>?
) : TagAdapter<QuestionEvaluate.Value>(data) {
    override fun getView(parent: FlowLayout?, position: Int, t: QuestionEvaluate.Value?): View {
        val tv = inflater.inflate(R.layout.item_tag, parent, false) as TextView
        t?.let {
            tv.text = it.propertyValueName
        }

        // The last index is taken from the fragment's wrongReasonData, not from this adapter's
        // data, so the two lists must stay the same size.
        if (fragment.wrongReasonData.size - 1 == position) {
            tv.setBackgroundResource(R.drawable.tag_bg_1)
            tv.setTextColor(fragment.resources.getColor(R.color.bottom))
        }

        return tv
    }

    override fun setSelected(position: Int, t: QuestionEvaluate.Value?): Boolean {
        if (QuestionDetailFragment.BUNDLE_FROM_CAMERA) {
            return false
        }
        // A null value counts as not selected.
        return t?.isChecked == true
    }
}
