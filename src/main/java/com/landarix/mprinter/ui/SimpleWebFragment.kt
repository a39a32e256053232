/*
 * Hosts a WebView for the URL held in its arguments, which newBundle builds. onViewCreated sets up
 * and loads the page, copying its title and load progress into the bar. onBackPressed walks back
 * through the page history before leaving, and onDestroyView destroys the WebView.
 */
package com.landarix.mprinter.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.login.PlatformSelectorActivity

/**
 * Shows one web page (a banner's jump URL) with a title bar and a back button.
 */
class SimpleWebFragment : BaseFragment() {

    companion object {
        private const val BUNDLE_URL = "BUNDLE_URL"
        private const val BUNDLE_BACK_TO_MAIN = "BUNDLE_BACK_TO_MAIN"

        /**
         * [backToMain]: the page was opened from the start page, which finished itself, so leaving
         * the page continues the start (main screen when logged in, else sign-in).
         */
        fun newBundle(url: String, backToMain: Boolean = true): Bundle {
            val bundle = Bundle()
            bundle.putString(BUNDLE_URL, url)
            bundle.putBoolean(BUNDLE_BACK_TO_MAIN, backToMain)
            return bundle
        }
    }

    /**
     * Kept for onBackPressed and onDestroyView; it is null before the view exists and after it is
     * destroyed.
     */
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_simple_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(R.id.tv_title)
        val progress = view.findViewById<ProgressBar>(R.id.progress_bar)
        val web = view.findViewById<WebView>(R.id.web_view)
        webView = web
        view.findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser app.
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, text: String?) {
                title.text = text ?: ""
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
                // Progress runs from 0 to 100; the bar hides at 100 and shows again when a new
                // load starts.
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        // Without a URL argument an empty URL is loaded.
        web.loadUrl(arguments?.getString(BUNDLE_URL) ?: "")
    }

    /**
     * Goes back in the page's history first; leaving the page may continue the start.
     */
    override fun onBackPressed(): Boolean {
        val web = webView
        if (web != null && web.canGoBack()) {
            web.goBack()
            return true
        }
        // Comparing with false makes a missing arguments bundle count as true, so the start
        // continues.
        if (arguments?.getBoolean(BUNDLE_BACK_TO_MAIN, true) != false) {
            // The login flag is read from the app preferences under app_is_logined; if it is
            // absent the user counts as logged out and goes to PlatformSelectorActivity.
            val next = if (App.instance.preferences.getBoolean("app_is_logined", false))
                MainActivity::class.java else PlatformSelectorActivity::class.java
            startActivity(Intent(context, next))
        }
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        webView?.destroy()
        // Cleared so that a back press after the view is gone skips the history check.
        webView = null
        super.onDestroyView()
    }
}
