/*
 * Loads the stage list and the subject icons, then lets the user pick a new stage and subject for
 * QuestionDetailFragment in a ModifySubjectDialog. invoke is a suspend operator, so callers run it
 * as a call on the instance inside a coroutine; the requests stay on the caller's dispatcher and
 * only the dialog part switches to Main.
 */
package com.landarix.mprinter.ui.print.scan

import com.landarix.mprinter.App
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.ModifySubjectDialog
import com.landarix.mprinter.extensions.sendEventToMob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 展示切换科目弹框
 */
internal class QuestionDetailFragmentShowModifySubject(private val fragment: QuestionDetailFragment) {
    suspend operator fun invoke() {
        // Both responses are awaited before any UI work starts.
        val deferStageInfo = ApiClient.apiService.getStateInfo()
        val stageInfo = deferStageInfo.await()
        // The icon request is made only after the stage info has arrived; an exception from either
        // await leaves invoke before any dialog exists.
        val deferSubjectIcon = ApiClient.apiService.getSubjectIcon()
        val subjectIcon = deferSubjectIcon.await()

        // If the stage info did not succeed, no dialog is shown and nothing changes.
        if (stageInfo.status == Result.SUCCESS) {
            // Dialog creation and fragment updates are done on the main thread.
            withContext(Dispatchers.Main) {
                "ac_questionDetail1_modify".sendEventToMob()

                // Only the stage result's status decides whether the dialog opens; missing icon
                // data becomes an empty list, and activity!! throws if the fragment was detached
                // while waiting.
                val dialog = ModifySubjectDialog(
                    fragment.activity!!,
                    stageInfo.data!!,
                    subjectIcon.data ?: emptyList()
                )
                // The period is preselected from the fragment's current choice. The subject index
                // is then looked up in that period's list.
                val periodIndex = fragment.getSelectedPeriodIndex(stageInfo.data!!)
                dialog.setSelectedPeriod(periodIndex)
                // periodIndex must be a valid index into stageInfo.data, and that period must
                // carry a subject list, or these lines throw.
                val subjects = stageInfo.data!![periodIndex].subjects!!
                dialog.setSelectedSubject(fragment.getSelectedSubjectIndex(subjects))
                dialog.setOnClickEventListener(object : ModifySubjectDialog.OnClickEventListener {
                    // The choice goes to the header, the fragment fields, the global changed flag
                    // and the current record. The record stores ids as strings.
                    override fun onConfirm(stateId: Long, stateName: String, subId: Long, subName: String) {
                        fragment.setSubject(stateName, subName)
                        fragment.mStateID = stateId
                        fragment.mStateName = stateName
                        fragment.mSubID = subId
                        fragment.mSubName = subName
                        App.instance.SUBJECT_CHANGED = true
                        val record = fragment.mRecordItem
                        // With no current record, only the fragment and the flag are updated.
                        if (record != null) {
                            record.subjectId = subId.toString()
                            record.subject = subName
                            record.stageName = stateName
                            record.stageId = stateId.toString()
                        }
                    }

                    // Cancelling leaves the fragment, the flag and the record as they were.
                    override fun onCancel() {}
                })
                dialog.show()
            }
        }
    }
}
