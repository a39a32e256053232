/*
 * Checks connectivity before a remote load, and shows the progress dialog only when connected.
 */
package com.landarix.mprinter.ui.management.question

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.utils.ProgressUtils

fun PictureRecordFragment.checkRemoteNetwork() {
    if (!NetworkUtils.isConnected()) {
        mNetworkAvailable = false
        // When offline with an empty list, it shows the no-network layout; with rows already
        // shown, it only shows a toast.
        if (mAdapter.data.size == 0) {
            showNoNetworkLayout()
        } else {
            activity?.let { ToastUtils.showLong(it.resources.getString(R.string.network_error)) }
        }
        return
    }

    val activity = mActivity
    ProgressUtils.show(activity)
}
