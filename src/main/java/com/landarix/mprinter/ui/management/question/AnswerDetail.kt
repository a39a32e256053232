/*
 * Fetches the answer detail for one record and shows it in the fragment. The network call runs in
 * the caller's coroutine, and every UI step switches to the main thread. The progress dialog is
 * dismissed on each outcome.
 */
package com.landarix.mprinter.ui.management.question

import android.support.v4.app.FragmentActivity
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PictureRecordFragment.answerDetail(activity: FragmentActivity, fragment: PictureRecordFragment, record: Record, position: String) {
    try {
        // await suspends until the reply arrives; a failed request throws and is handled by the
        // catch block.
        val result = ApiClient.apiService.getAnswerDetail(
                record.id,
                record.subjectId,
                "0"
        )
                .await()

        when {
            result.status == Result.SUCCESS -> withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                // data!! relies on a successful reply always carrying a body.
                fragment.showDetailContent(record, result.data!!, position)
            }
            result.status == Result.REQUEST_LIMIT -> withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showShort(activity.resources.getString(R.string.request_limit))
            }
            else -> withContext(Dispatchers.Main) { ProgressUtils.dismiss() }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            // No toast is shown when the fragment is detached.
            fragment.activity?.let {
                ToastUtils.showLong(it.resources.getString(R.string.network_error))

            }
        }
    }
}
