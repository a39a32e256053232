package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

class DeleteLabelCoroutine(private val fragment: SaveSubjectFragment,
                           private val kidString: String,
                           private val vidString: String) {

    suspend operator fun invoke() {
        // Progress calls switch to the main thread; the request runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            DeleteLabelShowProgress(fragment)()
        }
        val kids = RequestBody.create(MediaType.parse("multipart/form-data"), kidString)
        val vids = RequestBody.create(MediaType.parse("multipart/form-data"), vidString)
        val result = ApiClient.apiService.delQuestionEvaluate(kids, vids).await()
        // Dismissed before the status check, so any returned status closes the dialog.
        withContext(Dispatchers.Main) {
            DeleteLabelDismissProgress()()
        }
        if (result.status == Result.SUCCESS) {
            fragment.loadData()
        }
    }
}
