/*
 * Sends the current grade's stage id and the chosen subject id to the remote API and waits for the
 * reply. On the main thread it then dismisses the progress dialog and either opens the subject
 * filter screen or shows a toast.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.ui.encyclopedia.filter.SubjectFilterActivity
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
suspend fun EncyclopediaActivity.saveEducationStageToRemote(subject: Subject) {
    try {
        // A null currGrade gives the string "null" as the stage id, because toString is called on
        // a nullable value.
        val result = ApiClient.apiService.saveEducationStageToRemote(
            currGrade?.stageId.toString(),
            subject.subjectId.toString(),
            ""
        ).await()
        if (result.status == Result.SUCCESS) {
            ProgressUtils.dismiss()
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                SubjectFilterActivity.start(this@saveEducationStageToRemote, subject, currGrade?.stageName ?: "")
            }
        } else {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showShort(result.msg, *emptyArray<Any>())
            }
        }
    } catch (e: Exception) {
        // Any exception from the request, the await or the success handling ends here and shows
        // the generic network-error toast.
        Log.e("ApiClient", Log.getStackTraceString(e))
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            ToastUtils.showShort(R.string.network_error)
        }
    }
}
