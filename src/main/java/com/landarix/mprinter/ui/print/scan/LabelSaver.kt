/*
 * Saves a new label value by posting three strings as multipart form parts through
 * ApiClient.apiService.saveQuestionEvaluate, with a progress indicator on the main thread around
 * the request. A thrown exception shows a network-error toast, hides the progress and ends the
 * call. On SUCCESS the fragment reloads its data, on ATTRIBUTE_ALREADY_EXISTS a duplicate-name
 * toast is shown, and any other status is ignored.
 */
package com.landarix.mprinter.ui.print.scan

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody

internal class LabelSaver(
    private val fragment: SaveSubjectFragment,
    private val kidString: String,
    private val vidString: String,
    private val nameString: String
) {

    suspend fun save() {
        withContext(Dispatchers.Main) {
            // If the fragment has no context, no progress is shown, but the request is still sent.
            fragment.context?.apply {
                ProgressUtils.show(this)
            }
        }

        // Each value becomes its own part, passed in kid, vid, name order to match the API call.
        val kidRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), kidString)
        val vidRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), vidString)
        val nameRequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), nameString)

        val result = try {
            ApiClient.apiService.saveQuestionEvaluate(kidRequestBody, vidRequestBody, nameRequestBody).await()
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showLong(R.string.network_error)
            // NonCancellable lets the dismiss finish even when the catch was reached through
            // coroutine cancellation.
            withContext(NonCancellable + Dispatchers.Main) {
                ProgressUtils.dismiss()
            }
            return
        }

        // Progress is hidden before the status is handled, ahead of loadData.
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
        }

        when (result.status) {
            Result.SUCCESS -> {
                fragment.loadData()
            }

            Result.ATTRIBUTE_ALREADY_EXISTS -> ToastUtils.showLong(R.string.the_same_name_tag_already_exists)
        }
    }
}
