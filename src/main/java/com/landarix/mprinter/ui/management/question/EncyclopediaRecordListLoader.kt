/*
 * Fetches the encyclopedia record list with the given query map. Work that touches the UI is
 * switched onto the main thread, while the network await runs in the caller's context. A
 * successful status hands the result to the fragment-side result handler along with isResearch. A
 * failed status or a thrown exception dismisses the progress indicator and shows a toast.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EncyclopediaRecordListLoader(
    private val fragment: EncyclopediaRecordFragment,
    private val map: HashMap<String, String>,
    private val isResearch: Boolean
) {

    suspend fun load() {
        // This main-thread step runs before the request is issued.
        withContext(Dispatchers.Main) { getEncyclopediaRecordListNetwork(fragment) }
        try {
            // The await suspends in the caller's dispatcher, and any exception it throws falls
            // through to the catch below.
            val result: Result<ArrayList<Record>> = ApiClient.apiService.getEncyclopediaRecordList(map).await()
            if (result.status == Result.SUCCESS) {
                withContext(Dispatchers.Main) { getEncyclopediaRecordListResult(fragment, isResearch, result) }
            } else {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    // For a failed status, the toast shows the server's own message.
                    ToastUtils.showLong(result.msg)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                // If the fragment has no activity, the error string cannot be read, so no toast is
                // shown. The progress indicator is still dismissed.
                fragment.activity?.resources?.getString(R.string.network_error)
                    ?.let { ToastUtils.showLong(it) }
            }
        }
    }
}
