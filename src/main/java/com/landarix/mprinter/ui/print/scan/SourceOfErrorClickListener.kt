/*
 * Handles taps on the source-of-error tags. Only the last tag reacts: it opens the fragment's
 * input dialog with an add-label hint.
 */
package com.landarix.mprinter.ui.print.scan

import android.view.View
import android.widget.TextView

import com.landarix.mprinter.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagFlowLayout

class SourceOfErrorClickListener(
    private val fragment: SaveSubjectFragment
) : TagFlowLayout.OnTagClickListener {
    override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
        // For example, with 5 entries only position 4 matches. An empty list gives -1, so no tap
        // matches.
        if (fragment.sourceOfErrorData.size - 1 == position) {
            val tvError = fragment.view!!.findViewById<TextView>(R.id.tv_error)
            // The dialog title is the tag stored on tv_error; a tag that is not a String makes
            // this cast throw.
            val title = tvError.tag as String
            val hint = fragment.resources.getString(R.string.enter_text_add_label)
            fragment.showInputDialog(title, null, hint)
        }
        return true
    }
}
