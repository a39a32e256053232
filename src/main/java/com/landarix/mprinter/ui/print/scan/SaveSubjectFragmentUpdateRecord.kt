/*
 * Sends an edited record to the server from a coroutine on behalf of a SaveSubjectFragment,
 * switching to the main thread for each UI step. It shows progress, clears a subjectId that reads
 * "null", awaits the updateRecord request, then on success shows a toast and runs
 * updateRecordAttributes on the IO dispatcher. On a non-success status or a thrown exception it
 * dismisses the progress indicator and re-enables the confirm button so the user can submit again.
 */
package com.landarix.mprinter.ui.print.scan

import android.text.TextUtils
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SaveSubjectFragment.updateRecordInBackground(attributesValues: String, recordId: String) {
    withContext(Dispatchers.Main) {
        this@updateRecordInBackground.showRecordProgress()
    }
    // A subjectId holding the text "null" in any letter case, such as "NULL", is cleared to an
    // empty string so that literal word is not sent as the subject id.
    if (!TextUtils.isEmpty(this@updateRecordInBackground.subjectId)
            && this@updateRecordInBackground.subjectId.equals("null", ignoreCase = true)) {
        this@updateRecordInBackground.subjectId = ""
    }
    try {
        val serviceDeferred = ApiClient.apiService.updateRecord(attributesValues, this@updateRecordInBackground.subjectId, recordId)
        // await suspends until the deferred request completes; a failed request rethrows here and
        // is handled by the catch block.
        val postResponse = serviceDeferred.await()
        withContext(Dispatchers.Main) {
            // The result is handled only if the fragment is still attached and the server reports
            // success. Otherwise the progress indicator is dismissed and the confirm button is enabled.
            if (this@updateRecordInBackground.isAdded && postResponse.status == Result.SUCCESS) {
                val cardsInfo = postResponse
                ToastUtils.showShort(this@updateRecordInBackground.activity?.resources?.getString(R.string.save_successfully))
                // This Main block waits while updateRecordAttributes runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    this@updateRecordInBackground.updateRecordAttributes()
                }
            } else {
                ProgressUtils.dismiss()
                this@updateRecordInBackground.view?.findViewById<TextView>(R.id.tv_confirm)?.isEnabled = true
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ToastUtils.showLong(R.string.network_error)
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            this@updateRecordInBackground.view?.findViewById<TextView>(R.id.tv_confirm)?.isEnabled = true
        }
    }
}
