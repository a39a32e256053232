/*
 * Fetches the picture record list for the given query map and reports the outcome to the fragment
 * on the main dispatcher. A SUCCESS status goes to showRemoteResult together with the research
 * flag. Any other status goes to showRemoteError. A thrown exception dismisses the progress
 * display and shows a network error toast.
 */
package com.landarix.mprinter.ui.management.question

import android.os.Handler
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PictureRecordFragment.loadPictureRecordsFromRemote(map: java.util.HashMap<String, String>, research: Boolean) {
    // The network check runs on the main dispatcher before the request is sent.
    withContext(Dispatchers.Main) { checkRemoteNetwork() }

    try {
        val requestCall = ApiClient.apiService.getPhotoRecordList(map)
        requestCall.await()
                .let {
                    if (it.status == Result.SUCCESS) {
                        withContext(Dispatchers.Main) {
                            showRemoteResult(research, it)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            showRemoteError(it)
                        }
                    }
                }
    } catch (throwable: Exception) {
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            // With no attached activity, neither the filter reset nor the toast happens.
            activity?.apply {
                // Re-enable filtering a moment after the failure
                Handler().postDelayed({ mFiltering = false }, 1000L)
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
        }
    }
}
