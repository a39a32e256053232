/*
 * Applies a fetched record list to the fragment. It dismisses progress, then shows the list
 * container when records exist or the empty layout otherwise, and hands the data to the adapter
 * either way.
 */
package com.landarix.mprinter.ui.management.question

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils

fun PictureRecordFragment.showRemoteResult(isResearch: Boolean, result: Result<ArrayList<Record>>) {
    Handler().postDelayed({
        mFiltering = false
    }, 1000)
    ProgressUtils.dismiss()
    // Null data counts as zero, so it takes the empty branch, and the adapter still receives null.
    val count = result.data?.size ?: 0
    if (count > 0) {
        view!!.findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
        view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.INVISIBLE
        mAdapter.setNewData(result.data)
        mAdapter.notifyDataSetChanged()
    } else {
        view!!.findViewById<FrameLayout>(R.id.container).visibility = View.INVISIBLE
        view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        // isResearch picks the no-results message over the no-photo-records one.
        if (isResearch) {
            showNoRelativeResultLayout()
        } else {
            showNoPhotoRecordLayout()
        }
        mAdapter.setNewData(result.data)
        mAdapter.notifyDataSetChanged()
    }

}
