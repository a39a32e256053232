/*
 * Whatever the event holds, even null, accept schedules a QuestionDetailFragmentDelayedFinish that
 * finishes this consumer's fragment; each event received schedules its own finish.
 */
package com.landarix.mprinter.ui.print.scan

import android.os.Handler
import com.landarix.mprinter.ui.encyclopedia.model.UpdateLabelRecordEvent
import io.reactivex.functions.Consumer

/**
 * 收到记录更新事件后延迟关闭页面
 */
internal class QuestionDetailFragmentRecordUpdateConsumer(val fragment: QuestionDetailFragment) :
    Consumer<UpdateLabelRecordEvent> {
    override fun accept(labelRecordEvent: UpdateLabelRecordEvent?) {
        // Handler() binds to the calling thread's Looper, so accept must run on a Looper thread.
        Handler().postDelayed(QuestionDetailFragmentDelayedFinish(this), 200)
    }
}
