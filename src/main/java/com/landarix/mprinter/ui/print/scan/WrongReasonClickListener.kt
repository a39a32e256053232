/*
 * Handles taps on the wrong-reason tags. Only the last tag reacts: it opens the fragment's input
 * dialog with an add-label hint.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import android.widget.TextView

import com.landarix.mprinter.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout

class WrongReasonClickListener(
    private val fragment: SaveSubjectFragment
) : TagFlowLayout.OnTagClickListener {
    override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
        // For example, with 3 entries only position 2 matches. An empty wrongReasonData gives -1,
        // which no tap can match.
        if (fragment.wrongReasonData.size - 1 == position) {
            val tvWrong = fragment.view!!.findViewById<TextView>(R.id.tv_wrong)
            // The dialog title is the tag stored on tv_wrong; a tag that is not a String makes
            // this cast throw.
            val title = tvWrong.tag as String
            val hint = fragment.resources.getString(R.string.enter_text_add_label)
            fragment.showInputDialog(title, null, hint)
        }

        return true
    }
}
