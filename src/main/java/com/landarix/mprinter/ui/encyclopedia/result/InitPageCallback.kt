/*
 * When the page's initPage() script returns, it hides other views and sets up printing on the
 * owning activity.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.ValueCallback

internal class InitPageCallback(val task: PageFinishedTask) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        task.client.activity.hideOther()
        task.client.activity.setupPrint()
    }
}
