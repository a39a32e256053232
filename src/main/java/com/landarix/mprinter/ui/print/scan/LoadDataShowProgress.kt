/*
 * Shows the progress indicator using the fragment's context, or does nothing when it has none.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.utils.ProgressUtils

class LoadDataShowProgress(private val fragment: SaveSubjectFragment) {

    suspend operator fun invoke() = fragment.context?.let { ProgressUtils.show(it) }
}
