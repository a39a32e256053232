/*
 * When a page finishes loading, this web client schedules PageFinishedTask 50 ms later on the
 * WebView. That task runs initPage(), and InitPageCallback then updates the activity.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.webkit.WebView
import android.webkit.WebViewClient

import com.landarix.mprinter.api.responder.SubjectInfoBean

internal class PageFinishedClient(val webView: WebView, val activity: SubjectFilterResultActivity, val data: SubjectInfoBean.Data) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView.postDelayed(PageFinishedTask(this), 50)
    }
}
