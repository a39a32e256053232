/*
 * Deletes question evaluations for the given kid and vid strings, showing a progress indicator
 * around the request and reloading the fragment's data only after a successful response.
 */
package com.landarix.mprinter.ui.print.scan

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

class DeleteLabelCoroutine(private val fragment: SaveSubjectFragment,
                           private val kidString: String,
                           private val vidString: String) {

    suspend operator fun invoke() {
        withContext(Dispatchers.Main) {
            DeleteLabelShowProgress(fragment)()
        }
        // Both strings are sent as multipart form-data text parts.
        val kids = RequestBody.create(MediaType.parse("multipart/form-data"), kidString)
        val vids = RequestBody.create(MediaType.parse("multipart/form-data"), vidString)
        // Any exception is logged and shown as a toast and then becomes a null result, so the
        // status check below fails and no reload happens.
        val result = try {
            ApiClient.apiService.delQuestionEvaluate(kids, vids).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showLong(R.string.network_error)
            null
        } finally {
            // NonCancellable lets the dismissal run even when the coroutine is cancelled, so the
            // indicator is not left on screen.
            withContext(NonCancellable + Dispatchers.Main) {
                DeleteLabelDismissProgress()()
            }
        }
        if (result?.status == Result.SUCCESS) {
            fragment.loadData()
        }
    }
}
