/*
 * String result callback that discards every value it is given.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

internal object HideOtherCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
