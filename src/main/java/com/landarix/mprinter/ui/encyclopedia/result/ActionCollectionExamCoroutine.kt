/*
 * Toggles the collection state of the question at one adapter position by calling the collection
 * API, then shows the server's answer on that row's favorite button and label. The request runs on
 * the caller's coroutine context. Each outcome then switches to the main thread, where every path
 * dismisses the progress indicator before it touches views or shows a toast.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.encyclopedia.adpter.result.SubjectFilterResultAdapter
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.widget.FavoriteButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActionCollectionExamCoroutine(
    private val activity: SubjectFilterResultActivity,
    private val adapter:
        SubjectFilterResultAdapter,
    private val position:
        Int,
    private val rootView:
        View
) {
    /**
     * This suspends on the request, so it must be called from a coroutine. A failed status shows
     * the server's message, and any thrown exception, including one from reading the item, shows
     * the generic network error instead.
     */
    suspend fun run() {
        try {
            val bean = adapter.getItem(position)
            val result = ApiClient.apiService.actionCollectionExam(bean!!.questionId)
                .await()
            if (result.status == Result.SUCCESS) {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    // This tells other listeners on the event bus that record data changed, before
                    // the row's views are updated.
                    RxBus.getInstance().post(NotifyRecordChangeEvent(false))
                    val status = result.data
                    // A null data field leaves the button and label unchanged.
                    if (status != null) {
                        val bt_favorite = rootView.findViewById(R.id.view_favorite) as FavoriteButton
                        val tv_favorite =
                            rootView.findViewById(R.id.tv_action_favorites) as TextView
                        // True means the question is now collected, so the button is checked and
                        // the label offers to cancel. False unchecks the button and shows the
                        // collected string.
                        if (status) {
                            bt_favorite.isChecked = true
                            tv_favorite.setText(
                                activity.getResources()
                                    .getString(R.string.cancel_collection)
                            )
                        } else {
                            bt_favorite.isChecked = false
                            tv_favorite.setText(
                                activity.getResources()
                                    .getString(R.string.collected)
                            )
                        }
                    }
                    status
                }
            } else {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showLong(result.msg)
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showLong(R.string.network_error)
            }
        }
    }
}
