/*
 * Fetches one page of filter results for the given query map and handles the outcome on the main
 * thread. On success, the response goes to SubjectFilterInfoUpdate through a callback that carries
 * isMoreData and pagerNum. A request-limit status, any other status and any thrown exception each
 * dismiss the progress dialog. isMoreData then decides whether the first-load UI (limit layout or
 * refresh state) or the footer's load-more state is finished. Failures also clear the activity's
 * loadingMore flag on the load-more path.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 获取筛选结果信息
internal suspend fun loadSubjectFilterInfo(activity: SubjectFilterResultActivity, map: HashMap<String, String>, isMoreData: Boolean, pagerNum: Int) {
    try {
        // await suspends until the response arrives, and any exception it throws, including
        // network errors, lands in the catch below.
        val bean = ApiClient.apiService.subjectFilterInfo(map).await()
        if (bean.status == Result.SUCCESS) {
            // UI work is moved to Main because the caller's dispatcher is not assumed to be the
            // main thread.
            withContext(Dispatchers.Main) {
                SubjectFilterInfoUpdate(GetSubjectFilterInfoCallback(activity, isMoreData, pagerNum), bean).run()
            }
        } else if (bean.status == Result.REQUEST_LIMIT) {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                if (!isMoreData) {
                    activity.showLimitLayout()
                    // On a first load that hits the limit, the title reports zero results.
                    activity.findViewById<TextView>(R.id.tv_title).text = "获得约0条结果"
                } else {
                    // REFRESH_FOOTER_ALLLOADED is a static field of ClassicsFooter, so this text
                    // is shared by all classic footers, not just this screen's.
                    ClassicsFooter.REFRESH_FOOTER_ALLLOADED = activity.resources.getString(R.string.request_limit)
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                    // Marking no more data makes later pulls show the all-loaded text instead of
                    // loading again.
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(true)
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                ProgressUtils.dismiss()
                ToastUtils.showShort(bean.message)
                if (!isMoreData) {
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                } else {
                    // Clearing loadingMore means a failed page does not leave the activity stuck
                    // in its loading state.
                    activity.loadingMore = false
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            ProgressUtils.dismiss()
            ToastUtils.showLong(R.string.network_error)
            if (!isMoreData) {
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
            } else {
                activity.loadingMore = false
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
            }
        }
    }
}
