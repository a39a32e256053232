/*
 * Runs when the save request ends: it closes the progress indicator and, if the fragment is still
 * attached, enables its confirm button again.
 */
package com.landarix.mprinter.ui.print.scan

import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

import kotlinx.coroutines.CoroutineScope

/**
 * 保存错题结束
 */
internal class SaveErrorQuestionDoneAction(
    private val outer: SaveErrorQuestionCoroutine
) : (CoroutineScope) -> Unit {
    override fun invoke(scope: CoroutineScope) {
        // This runs before the attachment check, so the indicator closes even when the fragment
        // has gone.
        ProgressUtils.dismiss()
        // The fragment may already be detached when the request finishes
        if (outer.fragment.isAdded) {
            val tvConfirm =
                outer.fragment.view!!.findViewById<TextView>(R.id.tv_confirm)
            tvConfirm.isEnabled = true
        }
    }
}
