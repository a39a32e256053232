/*
 * Applies one page of subject filter results to the activity's views and paging state. It reads
 * the request context from the callback, meaning whether this is a load-more and which page was
 * asked for. It then either shows the empty layout, or replaces or appends the adapter data and
 * closes the matching refresh or load-more animation. It must run on a thread with a looper,
 * normally the main thread, because it changes views and creates a Handler on the current looper.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.utils.ProgressUtils
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

class SubjectFilterInfoUpdate(
    private val parent: GetSubjectFilterInfoCallback,
    private val result:
        SubjectInfoBean
) {
    fun run() {
        val activity = parent.activity
        val refreshLayout = activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refreshLayout.visibility = View.VISIBLE
        ProgressUtils.dismiss()
        if (result.totalNum == 0) { //显示没有结果界面
            activity.showEmptyLayout()
            val tv_title = activity.findViewById(R.id.tv_title) as TextView
            // Both branches set the title, so it always shows the server's total count, even when
            // that count is 0.
            tv_title.text = "获得约" + result.totalNum + "条结果"
        } else {
            val container =
                activity.findViewById(R.id.container) as RelativeLayout
            container.visibility = View.VISIBLE
            val empty =
                activity.findViewById(R.id.layout_empty) as RelativeLayout
            empty.visibility = View.INVISIBLE
            val tv_title = activity.findViewById(R.id.tv_title) as TextView
            tv_title.text = "获得约" + result.totalNum + "条结果"
            // A first load or pull-to-refresh replaces the list, while a load-more appends to it.
            if (!parent.isMoreData) {
                activity.mAdapter.setNewData(result.dataList)
                activity.mAdapter.notifyDataSetChanged()
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
            } else { //加载更多,加载完毕
                activity.loadingMore = false
                // The old size is the insert index. For example, with 20 rows and a new page of
                // 10, rows 20 through 29 are notified.
                val position =
                    activity.mAdapter.getData().size
                activity.mAdapter.addData(result.dataList)
                val size = result.dataList.size
                activity.mAdapter.notifyItemRangeChanged(position, size)
                activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(
                    1000
                )
            }
            // For example, when pagerNum is 2 the next request uses page 3.
            activity.num = parent.pagerNum + 1 //下一页页码
            activity.totalPageNum = result.showPage
            activity.hasNextPager = result.hasNextPage
            // With no next page, the footer switches to its no-more-data state after 1500 ms,
            // which is later than the 1000 ms load-more finish above.
            if (!activity.hasNextPager) { //无更多
                Handler().postDelayed({
                    // This text is assigned through the class rather than a footer instance, so it
                    // applies to every ClassicsFooter.
                    ClassicsFooter.REFRESH_FOOTER_ALLLOADED =
                        activity.resources.getString(R.string.no_more_data)
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .finishLoadMore()
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .setNoMoreData(true)
                    activity.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
                        .finishLoadMoreWithNoMoreData()
                }, 1500)
            }
        }
    }
}
