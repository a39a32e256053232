/*
 * Closes the progress dialog and sets the app-wide SUBJECT_CHANGED flag. When the result data is
 * false, it removes the row at the given position and shows the empty layout once no rows remain.
 */
package com.landarix.mprinter.ui.management.question

import com.landarix.mprinter.App
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.management.adpter.EncyclopediaRecordAdapter
import com.landarix.mprinter.utils.ProgressUtils

fun actionCollectionExamSuccess(fragment: EncyclopediaRecordFragment, adapter: EncyclopediaRecordAdapter, position: Int, result: Result<Boolean>){
    ProgressUtils.dismiss()
    App.instance.SUBJECT_CHANGED = true
    val isCollect = result.data
    // A missing flag leaves the list untouched
    if (isCollect == false) {
        adapter.remove(position)
        // The row leaves the data first, so the notification matches the adapter's contents.
        adapter.notifyItemRemoved(position)
        if (adapter.data.size == 0) {
            fragment.showEmptyRecordLayout()
        }
    }
}
