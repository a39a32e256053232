/*
 * A script result callback that does nothing with the value it gets.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

internal object SetWebComposeCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
