/*
 * Sends the collect request for the question at a list position, awaits the reply, then runs the
 * success or failure handler. A non-success status goes to the failure handler. Any exception,
 * including a null item at that position, goes to the error handler.
 */
package com.landarix.mprinter.ui.management.question

import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.management.adpter.EncyclopediaRecordAdapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun actionCollectionExam(
    fragment: EncyclopediaRecordFragment,
    adapter: EncyclopediaRecordAdapter,
    position: Int
) {
    try {
        val recordExamRes = adapter.getItem(position)
        val deferred = ApiClient.apiService.actionCollectionExam(recordExamRes!!.questionId)
        val result = deferred.await()

        if (result.status == Result.SUCCESS) {
            // Each handler updates views or the adapter, so it runs on Dispatchers.Main.
            withContext(Dispatchers.Main) {
                actionCollectionExamSuccess(fragment, adapter, position, result)
            }
        } else {
            withContext(Dispatchers.Main) {
                actionCollectionExamFailure(result)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            actionCollectionExamError(fragment)
        }
    }
}
