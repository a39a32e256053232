/*
 * Fetches the subject list for one education stage and shows it in the encyclopedia activity. The
 * request runs in the calling coroutine, and views change only inside Main-dispatcher blocks. Each
 * outcome dismisses the progress indicator. On success the adapter's data is replaced and the list
 * shown, while a failed status or any exception shows a toast.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.ui.encyclopedia.adpter.SubjectAdapter
import com.landarix.mprinter.utils.ProgressUtils
import android.support.v7.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubjectListLoader(
        private val activity: EncyclopediaActivity,
        private val grade: EducationStage) {
    suspend fun load() {
        try {
            // The stage id is sent as a string, and any error thrown by the call or the await
            // jumps to the catch.
            val res = ApiClient.apiService.getSubjectList(grade.stageId.toString()).await()
            if (res.status == Result.SUCCESS) {
                ProgressUtils.dismiss()
                withContext(Dispatchers.Main) {
                    // The grade is stored before the title reads it back, so the !! on the next
                    // line cannot fail.
                    activity.currGrade = grade
                    activity.findViewById<TextView>(R.id.tv_right_title).text = activity.currGrade!!.stageName
                    val adapter: SubjectAdapter = activity.mAdapter
                    adapter.replaceData(res.data as ArrayList<Subject>)
                    activity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    // The list is shown and the empty-state layout hidden only after new data is
                    // in place.
                    activity.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.GONE
                }
            } else {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showShort(res.msg)
                }
            }
        } catch (e: Exception) {
            // Every exception gets the same generic network-error toast, and the details go only
            // to the log under the ApiClient tag.
            Log.e("ApiClient", Log.getStackTraceString(e))
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showShort(R.string.network_error)
            }
        }
    }
}
