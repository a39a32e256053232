/*
 * Handles the save response, but only while the fragment is attached. On Result.SUCCESS it shows
 * the success dialog and posts a record-change event on RxBus. For any status it then closes the
 * progress indicator and enables the confirm button again.
 */
package com.landarix.mprinter.ui.print.scan

import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus

import kotlinx.coroutines.CoroutineScope

/**
 * 保存错题结果
 */
internal class SaveErrorQuestionResultAction(
    private val outer: SaveErrorQuestionCoroutine, private val result: Result<*>
) : (CoroutineScope) -> Unit {
    override fun invoke(scope: CoroutineScope) {
        if (outer.fragment.isAdded) {
            if (this.result.status == Result.SUCCESS) {
                outer.fragment.showSuccessDialog()
                RxBus.getInstance().post(NotifyRecordChangeEvent(true))
            }
            // This is inside the isAdded check, so unlike the done action it leaves the indicator
            // open if the fragment is detached.
            ProgressUtils.dismiss()
            val tvConfirm =
                outer.fragment.view!!.findViewById<TextView>(R.id.tv_confirm)
            tvConfirm.isEnabled = true
        }
    }
}
