/*
 * Stateless shared ValueCallback that accepts any result, null or not, and does nothing.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

/**
 * 隐藏题干部分
 */
internal object QuestionDetailFragmentHideStemCallback : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {}
}
