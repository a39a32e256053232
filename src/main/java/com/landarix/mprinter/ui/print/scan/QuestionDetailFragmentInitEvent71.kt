package com.landarix.mprinter.ui.print.scan

/**
 * Runs 200 ms after the update event, on the posting Looper.
 */
internal class QuestionDetailFragmentInitEvent71(private val listener: QuestionDetailFragmentInitEvent7) : Runnable {
    override fun run() {
        listener.fragment.finish()
    }
}
