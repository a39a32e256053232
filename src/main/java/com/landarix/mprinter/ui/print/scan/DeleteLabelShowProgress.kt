/*
 * Shows the progress indicator before deleting, or does nothing when the fragment has no context.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.utils.ProgressUtils

class DeleteLabelShowProgress(private val fragment: SaveSubjectFragment) {

    suspend operator fun invoke() = fragment.context?.let { ProgressUtils.show(it) }
}
