/*
 * Runs the optional completion action, if given, then dismisses the progress indicator.
 */
package com.landarix.mprinter.ui.print.Sticker

import com.landarix.mprinter.utils.ProgressUtils

internal class SaveDraftCallback(private val onComplete: (() -> Unit)?) : () -> Unit {
    override fun invoke() {
        onComplete?.invoke()
        ProgressUtils.dismiss()
    }
}
