/*
 * Fetches the evaluation properties from the server and fills four tag groups of
 * SaveSubjectFragment: mastery, importance, wrong reason and source of error. The request and the
 * changeSelectedAttribute step run on the caller's dispatcher, while all view and list updates
 * switch to Dispatchers.Main. Items are matched to groups by position: indexes 0 to 3 each fill
 * one title TextView and one TagFlowLayout with its backing list, and any later item is processed
 * but not shown. A non-success status returns without touching the UI. Exceptions are not caught
 * here, but the finally block hides the progress on every exit.
 */
package com.landarix.mprinter.ui.print.scan

import android.widget.TextView
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.QuestionEvaluate
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.utils.ProgressUtils
import com.zhy.view.flowlayout.TagFlowLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 加载标签数据
 */
internal class SubjectDataLoader(private val fragment: SaveSubjectFragment) {

    suspend fun load() {
        withContext(Dispatchers.Main) {
            // Progress starts on the main thread before the request and is hidden again in the
            // finally block.
            LoadDataShowProgress(fragment)()
        }

        try {
        val apiResult = ApiClient.apiService.getQuestionEvaluate().await()
        // An early return still runs the finally block, so the progress does not stay on screen.
        if (apiResult.status != Result.SUCCESS) {
            return
        }

        val list = apiResult.data
        // The isAdded check runs once before the loop, not again for each item.
        if (list != null && !list.isEmpty() && fragment.isAdded) {
            list.forEachIndexed { index, labelData ->
                labelData.propertyValues?.let {
                    // The value list returned by changeSelectedAttribute replaces the server's
                    // list before it is copied into a group.
                    labelData.propertyValues = fragment.changeSelectedAttribute(labelData.propertyValues!!)
                }

                withContext(Dispatchers.Main) {
                    when (index) {
                        0 -> {
                            fragment.view!!.findViewById<TextView>(R.id.tv_mastery).text = labelData.propertyKeyName
                            // The TextView holds the key name as its text and the key id as its
                            // tag.
                            fragment.view!!.findViewById<TextView>(R.id.tv_mastery).tag = labelData.propertyKeyId

                            labelData.propertyValues?.apply {
                                // Clearing first means a reload replaces the old values instead of
                                // appending to them; notifyDataChanged then redraws the layout.
                                fragment.masteryData.clear()
                                fragment.masteryData.addAll(labelData.propertyValues!!)
                                fragment.view!!.findViewById<TagFlowLayout>(R.id.fl_mastery).adapter.notifyDataChanged()
                            }
                        }

                        1 -> {
                            fragment.view!!.findViewById<TextView>(R.id.tv_importance).text = labelData.propertyKeyName
                            fragment.view!!.findViewById<TextView>(R.id.tv_importance).tag = labelData.propertyKeyId

                            labelData.propertyValues?.apply {
                                fragment.importanceData.clear()
                                fragment.importanceData.addAll(labelData.propertyValues!!)
                                fragment.view!!.findViewById<TagFlowLayout>(R.id.fl_importance).adapter.notifyDataChanged()
                            }
                        }

                        2 -> {
                            fragment.view!!.findViewById<TextView>(R.id.tv_wrong).text = labelData.propertyKeyName
                            fragment.view!!.findViewById<TextView>(R.id.tv_wrong).tag = labelData.propertyKeyId

                            labelData.propertyValues?.apply {
                                fragment.wrongReasonData.clear()
                                fragment.wrongReasonData.addAll(labelData.propertyValues!!)
                                // A trailing entry that has only a name from R.string.wrong_reason
                                // follows the server values, so three server values give four
                                // tags.
                                fragment.wrongReasonData
                                    .add(QuestionEvaluate.Value().apply {
                                        propertyValueName = fragment.resources.getString(R.string.wrong_reason)
                                    })

                                fragment.view!!.findViewById<TagFlowLayout>(R.id.fl_wrong_reason).adapter.notifyDataChanged()
                            }
                        }

                        3 -> {
                            fragment.view!!.findViewById<TextView>(R.id.tv_error).text = labelData.propertyKeyName
                            fragment.view!!.findViewById<TextView>(R.id.tv_error).tag = labelData.propertyKeyId

                            labelData.propertyValues?.apply {
                                fragment.sourceOfErrorData.clear()
                                fragment.sourceOfErrorData.addAll(labelData.propertyValues!!)
                                // The same trailing entry is added here, named from
                                // R.string.source_of_error.
                                fragment.sourceOfErrorData
                                    .add(QuestionEvaluate.Value().apply {
                                        propertyValueName = fragment.resources.getString(R.string.source_of_error)
                                    })

                                fragment.view!!.findViewById<TagFlowLayout>(R.id.fl_source_of_error).adapter.notifyDataChanged()
                            }
                        }
                    }

                    // This runs once per item, so four items give four dismiss calls before the
                    // one in finally.
                    ProgressUtils.dismiss()
                }
            }
        }
        } finally {
            // NonCancellable lets the dismiss run even when the coroutine was cancelled.
            withContext(NonCancellable + Dispatchers.Main) {
                ProgressUtils.dismiss()
            }
        }
    }
}
