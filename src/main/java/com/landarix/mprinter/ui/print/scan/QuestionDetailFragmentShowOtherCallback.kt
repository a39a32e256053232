/*
 * One shared ValueCallback instance; receiving any value, including null, performs no action.
 */
package com.landarix.mprinter.ui.print.scan

import android.webkit.ValueCallback

/**
 * 显示非题干部分
 */
internal object QuestionDetailFragmentShowOtherCallback : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) {}
}
