/*
 * A script result callback that discards the value it is given.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

internal object ShowStemCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
