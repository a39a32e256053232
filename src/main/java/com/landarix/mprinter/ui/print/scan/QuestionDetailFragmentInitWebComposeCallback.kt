/*
 * A single stateless ValueCallback object that any number of calls can share safely.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

internal object QuestionDetailFragmentInitWebComposeCallback : ValueCallback<String?> {
    /**
     * The delivered value is discarded; no follow-up step depends on it.
     */
    override fun onReceiveValue(value: String?) {}
}
