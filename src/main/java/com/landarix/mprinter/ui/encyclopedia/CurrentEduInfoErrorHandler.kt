/*
 * Handles a failed current-education-info request: dismisses the progress indicator and shows the
 * server-error layout.
 */
package com.landarix.mprinter.ui.encyclopedia

import com.landarix.mprinter.utils.ProgressUtils

internal class CurrentEduInfoErrorHandler(private val loader: CurrentEduInfoLoader) {
    fun handle() {
        ProgressUtils.dismiss()
        loader.activity.showErrorRemoteLayout()
    }
}
