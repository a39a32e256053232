/*
 * Shows the progress indicator and disables the confirm view before compression, but does neither
 * when the fragment has no context.
 */
package com.landarix.mprinter.ui.print.scan

import android.support.v4.app.FragmentActivity
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

class CompressImageProgressCoroutine(
        private val activity: FragmentActivity,
        private val fragment: SaveSubjectFragment,
        private val values: String
) {

    suspend operator fun invoke() {
        fragment.context?.let {
            ProgressUtils.show(it)
            activity.findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        }
    }
}
