/*
 * Hides the shared progress indicator, callable from a coroutine on PictureRecordFragment.
 */
package com.landarix.mprinter.ui.management.question

import com.landarix.mprinter.utils.ProgressUtils

internal suspend fun PictureRecordFragment.dismissAnswerDetail() {
    ProgressUtils.dismiss()
}
