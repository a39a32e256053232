/*
 * Deletes one trash record through the API and then updates the UI on the main thread. Every
 * outcome (success, server failure or thrown exception) dismisses the progress indicator.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.management.adpter.PictureRecord2Adapter
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PictureRecordFragment.deleteTrashRecord(adapter: PictureRecord2Adapter, position: Int) {
    try {
        // A null item or an out-of-range position throws here, and the catch below reports it like
        // a failed request.
        val recordId = adapter.getItem(position)!!.id
        val result = ApiClient.apiService.deleteTrashRecord(recordId).await()
        when (result.status) {
            Result.SUCCESS -> {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    adapter.remove(position)
                    adapter.notifyItemRemoved(position)
                    // For example, removing position 0 from a one-item list leaves size 0, so the
                    // empty layout is shown.
                    if (adapter.data.size == 0) {
                        showNoPhotoRecordLayout()
                    }
                    // This shared flag is raised only after a successful removal.
                    App.instance.SUBJECT_CHANGED = true
                }
            }
            else -> {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showLong(result.msg)
                }
            }
        }
    } catch (e: Exception) {
        // Any exception, including a failed `await()`, ends here and shows the generic network
        // error message.
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            ToastUtils.showLong(R.string.network_error)
        }
    }
}
