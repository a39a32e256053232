/*
 * A WebView JavaScript result callback that ignores every value it receives.
 */
package com.landarix.mprinter.ui.management.question

import android.webkit.ValueCallback

object EncyclopediaRecordFragmentHideOtherCallback : ValueCallback<String> {

    override fun onReceiveValue(p0: String?) {}
}
