/*
 * A stateless ValueCallback singleton, so one object is passed to every call that needs it.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

internal object QuestionDetailFragmentReaderComposeCallback : ValueCallback<String?> {
    /**
     * Any value delivered is discarded; no later step depends on it.
     */
    override fun onReceiveValue(value: String?) {}
}
