/*
 * A script result callback that ignores the value it receives.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

internal object InitWebComposeCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
