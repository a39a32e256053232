/*
 * Runs the page's initPage() script and passes its result to InitPageCallback.
 */
package com.landarix.mprinter.ui.encyclopedia.result

internal class PageFinishedTask(val client: PageFinishedClient) : Runnable {
    override fun run() {
        client.webView.evaluateJavascript("javascript:initPage()", InitPageCallback(this))
    }
}
