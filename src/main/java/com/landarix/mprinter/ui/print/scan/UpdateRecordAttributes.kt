/*
 * Copies the comma-separated selected attribute values into the record's list. Then, on the main
 * thread, it dismisses the progress, re-enables the confirm button and opens the question
 * management screen for the record's subject.
 */
package com.landarix.mprinter.ui.print.scan

import android.widget.TextView
import com.blankj.utilcode.util.ActivityUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.management.question.QuestionManagementActivity
import com.landarix.mprinter.utils.ProgressUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SaveSubjectFragment.updateRecordAttributes() {
    mRecord?.also {
        // An empty selection gives an empty list rather than the one-element list that splitting
        // an empty string would produce.
        if (getSelectedAttributeValues().isEmpty()) {
            it.propertyValueList = ArrayList()
        } else {
            val split = getSelectedAttributeValues().split(",")
            val arrayList = ArrayList<String>()
            for (s in split) {
                arrayList.add(s)
            }
            it.propertyValueList.clear()
            it.propertyValueList = arrayList
        }
    }
    withContext(Dispatchers.Main) {
        activity?.also {
            ProgressUtils.dismiss()
            val confirm = it.findViewById<TextView>(R.id.tv_confirm)
            confirm.isEnabled = true
            // Finishes activities down to and including QuestionManagementActivity, so the start
            // call below opens a fresh one on top.
            ActivityUtils.finishToActivity(QuestionManagementActivity::class.java, true)
            // A stage named 其他 is blanked, so the title passed below is just the subject.
            if (mRecord?.stageName.equals("其他")) {
                mRecord?.stageName = ""
            }
            QuestionManagementActivity.start(
                context!!,
                mRecord!!.subjectId,
                mRecord!!.stageName + mRecord!!.subject
            )
        }
    }
}
