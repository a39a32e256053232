/*
 * Handles taps on child views inside items of the filter-result list and picks an action by the
 * tapped view's id. Favorite taps go to the activity's collection action. Similar-type and
 * answer-analysis taps open other screens with the activity's "subjectId" filter value and the
 * tapped item's questionId, then log an event. Print taps check that the activity can print and
 * ask for storage write permission. When permission is granted, the activity's print setup steps
 * run in a fixed order.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.Manifest
import android.view.View
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.material.listener.PermissionListener

internal class SubjectFilterChildClickListener(private val activity: SubjectFilterResultActivity) : BaseQuickAdapter.OnItemChildClickListener {
    override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, i: Int) {
        // The cast assumes every adapter item is a SubjectInfoBean.Data; any other item type
        // throws ClassCastException here.
        val data = adapter.getItem(i) as SubjectInfoBean.Data
        when (view.id) {
            R.id.favoriteLayout -> activity.actionCollectionExam(activity.mAdapter, i, view)
            R.id.tv_action_same -> {
                // 相似题型
                val subjectId = activity.filterInfo?.get("subjectId") ?: ""
                SubjectSameTypeResultActivity.start(activity, subjectId, data.questionId)
                "ac_filterResult_similar".sendEventToMob()
            }
            R.id.tv_action_result -> {
                // With no connection, a long toast is shown and the method returns, so neither the
                // screen nor the event happens.
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showLong(activity.resources.getString(R.string.network_error))
                    return
                }
                // 答案解析
                val subjectId = activity.filterInfo?.get("subjectId") ?: ""
                SubjectDetailActivity.start(activity, subjectId, data.questionId, false)
                "ac_filterResult_analysis".sendEventToMob()
            }
            R.id.tv_action_print -> {
                // 打印
                if (!activity.isPrintAble()) {
                    return
                }
                val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                val listener = object : PermissionListener {
                    override fun onGranted() {
                        // Runs in this order: read the print direction, set up the web layout,
                        // show the stem, then load this item into the web view.
                        activity.getSpPrintDirection()
                        // 布局设置
                        activity.initWebCompose()
                        activity.showStem()
                        activity.initWebView(data)
                        "ac_filterResult_print".sendEventToMob()
                    }

                    override fun onDenied(deniedPermission: List<String>?) {
                        ToastUtils.showShort(R.string.fail_write_storage_permission)
                    }
                }
                activity.requestRuntimePermission(permissions, listener)
                // The listener is also kept on the activity after the permission request is made.
                activity.mPermissionListener = listener
            }
        }
    }
}
