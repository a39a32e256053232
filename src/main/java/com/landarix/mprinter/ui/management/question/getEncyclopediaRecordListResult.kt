/*
 * Applies a fetched record list to the fragment after closing the progress dialog. With records,
 * it shows the container, hides layout_empty and loads the records into the adapter. With null or
 * no records, it shows the no-result layout for a search or the empty-record layout otherwise,
 * then swaps the two views.
 */
package com.landarix.mprinter.ui.management.question

import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils

import java.util.ArrayList

fun getEncyclopediaRecordListResult(fragment: EncyclopediaRecordFragment, isResearch : Boolean, result: Result<ArrayList<Record>>){
    ProgressUtils.dismiss()
    // Null data counts as size 0, so it takes the empty branch.
    val size = if (result.data == null) 0 else result.data!!.size
    if (size > 0) {
        fragment.view!!.findViewById<FrameLayout>(R.id.container).visibility = View.VISIBLE
        fragment.view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.INVISIBLE
        fragment.mAdapter.setNewData(if (result.data == null) ArrayList() else result.data)
        fragment.mAdapter.notifyDataSetChanged()
    } else {
        if (isResearch) {
            fragment.showNoRelativeResultLayout()
        } else {
            fragment.showEmptyRecordLayout()
        }
        fragment.view!!.findViewById<FrameLayout>(R.id.container).visibility = View.INVISIBLE
        fragment.view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        // A null list becomes an empty ArrayList, so the adapter drops any rows it showed before.
        fragment.mAdapter.setNewData(if (result.data == null) ArrayList() else result.data)
        fragment.mAdapter.notifyDataSetChanged()
    }
}
