/*
 * Singleton Android ValueCallback whose handler discards every received value, null included.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

/**
 * 隐藏非题干部分
 */
internal object QuestionDetailFragmentHideOtherCallback : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {}
}
