/*
 * Shows the progress indicator and disables the confirm button; updateRecordAttributes later
 * dismisses the indicator and re-enables the button.
 */
package com.landarix.mprinter.ui.print.scan

import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

/**
 * 显示Progress
 */
internal fun SaveSubjectFragment.showRecordProgress() {
    // Nothing happens when the fragment has no context.
    context?.also {
        ProgressUtils.show(it)
        val confirm = view!!.findViewById<TextView>(R.id.tv_confirm)
        confirm.isEnabled = false
    }
}
