/*
 * Closes the progress dialog and shows the network-error toast. The toast is skipped when the
 * fragment's activity is null.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

fun actionCollectionExamError(fragment: EncyclopediaRecordFragment){
    ProgressUtils.dismiss()
    val activity = fragment.activity
    if (activity != null) {
        ToastUtils.showLong(activity.resources.getString(R.string.network_error))
    }
}
