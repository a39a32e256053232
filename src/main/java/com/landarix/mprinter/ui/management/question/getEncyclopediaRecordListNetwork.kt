/*
 * Checks connectivity before the record list loads. When offline, it clears mNetworkAvailable,
 * shows the no-network layout if the adapter is empty or a toast otherwise, and returns. When
 * online, it only shows the progress dialog.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

fun getEncyclopediaRecordListNetwork(fragment: EncyclopediaRecordFragment){
    if (!NetworkUtils.isConnected()) {
        fragment.mNetworkAvailable = false
        if (fragment.mAdapter.data.size == 0) fragment.showNoNetworkLayout() else {
            val activity = fragment.activity
            if (activity != null) {
                ToastUtils.showLong(activity.resources.getString(R.string.network_error))
            }
        }
        return
    }
    ProgressUtils.show(fragment.mActivity)
}
