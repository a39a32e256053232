/*
 * Supplies a string ValueCallback that ignores every value it receives.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

internal object EmptyStringCallback : ValueCallback<String> {

    override fun onReceiveValue(s: String) {
    }
}
