/*
 * When run, finishes the QuestionDetailFragment held by the consumer that posted it.
 */
package com.landarix.mprinter.ui.print.scan

/**
 * Runs 200 ms after the update event, on the posting Looper.
 */
internal class QuestionDetailFragmentDelayedFinish(private val listener: QuestionDetailFragmentRecordUpdateConsumer) : Runnable {
    override fun run() {
        listener.fragment.finish()
    }
}
