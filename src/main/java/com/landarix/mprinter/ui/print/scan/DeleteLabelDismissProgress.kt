/*
 * Hides the shared progress indicator after the delete request finishes.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.utils.ProgressUtils

class DeleteLabelDismissProgress {

    suspend operator fun invoke() = ProgressUtils.dismiss()
}
