/*
 * One shared, stateless ValueCallback; because it keeps nothing, the same object serves any number
 * of calls.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

internal object QuestionDetailFragmentInitPageCallback : ValueCallback<String?> {
    /**
     * The delivered value is ignored; nothing after this reads it.
     */
    override fun onReceiveValue(value: String?) {}
}
