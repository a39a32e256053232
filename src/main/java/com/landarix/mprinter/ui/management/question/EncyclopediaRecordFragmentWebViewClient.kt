/*
 * Drives page setup once the WebView finishes loading. After a 50 ms post it calls the page's
 * initPage() function. When that call returns on the UI thread, it tells the fragment to hide
 * other content and then to set up printing.
 */
package com.landarix.mprinter.ui.management.question

import android.support.v4.app.FragmentActivity
import android.webkit.WebView
import android.webkit.WebViewClient

import com.landarix.mprinter.api.responder.Record

class EncyclopediaRecordFragmentWebViewClient(
    private val webView: WebView,
    private val activity: FragmentActivity,
    private val fragment: EncyclopediaRecordFragment,
    private val record: Record
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView.postDelayed({
            webView.evaluateJavascript("javascript:initPage()") {
                // The page can finish after the user has left; the fragment then has no view.
                if (fragment.view == null) return@evaluateJavascript
                // hideOther always runs before setupPrint, and both run only after initPage has
                // returned its result.
                fragment.hideOther()
                fragment.setupPrint()
            }
        }, 50)
    }
}
