/*
 * Shows a Word document by converting it to HTML on a background coroutine and loading the
 * resulting file into a WebView. From there the user can change the text zoom, print the rendered
 * page, or send the page's plain text to a horizontal text print screen. onViewCreated sets up the
 * WebView clients and settings, reads the FileItem from the arguments built by newBundle, starts
 * the conversion and wires the buttons. When a page finishes, the WebViewClient injects a script
 * that calls back into InJavaScriptLocalObj, which stores the page markup in html for the
 * vertical-plate button to parse.
 */
package com.landarix.mprinter.ui.print.word

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.print.HorizontalTextPrintFragment
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.WordUtil
import com.telmevik.filesearcher.searchengine.FileItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Key under which newBundle stores the FileItem and onViewCreated reads it back.
 */
private const val ARG_PARAM_FILE_ITEM = "com.landarix.mprinter.ui.print.word.ARG_PARAM_FILE_ITEM"

class WordDisplay2Fragment : BaseFragment() {
    /**
     * Inner markup of the loaded page's html element, set by the JavaScript callback after a page
     * finishes and cleared when a new page starts; while null or empty, the vertical-plate button
     * does nothing.
     */
    private var html: String? = null
    /**
     * WebView text zoom in percent, shared by the initial load and the large and small buttons,
     * which step it by 20 within 140..900; from 300, eight taps on small reach 140 and further
     * taps stay there.
     */
    var defaultFontSize = 300
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 允许绘制整个页面，以便打印完整网页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Must be called before any WebView is created, so it runs ahead of inflating the
            // layout that contains one.
            WebView.enableSlowWholeDocumentDraw()
        }
        return inflater.inflate(R.layout.fragment_word_display2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clients are attached before the file is loaded so that onPageStarted and onPageFinished
        // fire for the converted page.
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = chromeClient
        requireView().findViewById<WebView>(R.id.webView).webViewClient = client
        setWebView()
        arguments?.let {
            val path = (it.getSerializable(ARG_PARAM_FILE_ITEM) as FileItem).path
            ProgressUtils.show(context!!)
            // readWord returns null when conversion fails, so the non-null assertion below throws
            // and lands in the catch, which shows the error and closes the screen only if the
            // fragment is still attached.
            launchOnIO {
                try {
                    val htmlFileName = readWord(path!!)
                    withContext(Dispatchers.Main) {
                        if (File(htmlFileName!!).exists()) {
                            requireView().findViewById<WebView>(R.id.webView).loadUrl("file://" + htmlFileName!!)
                        }
                        // The zoom is applied whether or not the converted file was found.
                        requireView().findViewById<WebView>(R.id.webView).settings.textZoom = defaultFontSize
                    }
                } catch (e: Exception) {
                    if (isAdded) {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showLong(resources.getString(R.string.unable_to_open_the_document))
                            ProgressUtils.dismiss()
                            finish()
                        }
                    }
                }
            }
        } ?: let {
            // Without arguments the screen shows the error and closes at once; the listener setup
            // below still runs on the current view.
            ToastUtils.showLong(resources.getString(R.string.unable_to_open_the_document))
            ProgressUtils.dismiss()
            finish()
        }
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.word_print)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        requireView().findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {
            // isClickFast drops repeated taps so a burst of clicks does not start several prints.
            if (isClickFast())
                return@setOnClickListener
            printFullWebPicture()
        }
        requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).setOnCheckedChangeListener { _, isChecked ->
            val visibility = if (!isChecked) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.view_text_size_choose).visibility = visibility
        }
        requireView().findViewById<ImageButton>(R.id.large).setOnClickListener {
            defaultFontSize += 20
            if (defaultFontSize > 900) defaultFontSize = 900
            requireView().findViewById<WebView>(R.id.webView).settings.textZoom = defaultFontSize
        }
        requireView().findViewById<ImageButton>(R.id.small).setOnClickListener {
            defaultFontSize -= 20
            if (defaultFontSize < 140) defaultFontSize = 140
            requireView().findViewById<WebView>(R.id.webView).settings.textZoom = defaultFontSize
        }
        requireView().findViewById<Button>(R.id.verticalplate).isEnabled = true
        requireView().findViewById<Button>(R.id.verticalplate).setOnClickListener {
            // Jsoup parses the captured markup and text() returns its visible text with tags
            // removed, which is handed to HorizontalTextPrintFragment; markup with no text opens
            // nothing.
            if (!TextUtils.isEmpty(html)) {
                val doc = Jsoup.parse(html)
                if (doc.hasText()) {
                    val text = doc.text()
                    startActivity(
                        BackAbleActivity.newIntent(
                            HorizontalTextPrintFragment::class.java,
                            HorizontalTextPrintFragment.newBundle(text)
                        )
                    )
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        // JavaScript and the java_obj bridge are needed by the script injected in onPageFinished.
        // Wide viewport plus overview mode fit the page to the screen width, and pinch zoom stays
        // on while its on-screen controls are hidden.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true // 启用JavaScript
        //提供JavaScript&Android双向通信
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(InJavaScriptLocalObj(), "java_obj")
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true // 是否允许JavaScript打开新窗口，默认为false
        requireView().findViewById<WebView>(R.id.webView).settings.setSupportZoom(true) // 是否支持缩放，默认为true
        requireView().findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true // 设置是否开启内置的缩放设置
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true // 是否启用本地DOM存储 API，默认为false
        requireView().findViewById<WebView>(R.id.webView).settings.useWideViewPort = true // 设置是否使用宽viewport
        requireView().findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true) // 是否应该启用应用程序缓存API，默认为false
        requireView().findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true // 设置是否支持概览模式（缩放适应屏幕），默认为false
        requireView().findViewById<WebView>(R.id.webView).settings.useWideViewPort = true // 设置是否使用宽视图端口
        requireView().findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true // 设置是否概览模式，默认为false
        requireView().findViewById<WebView>(R.id.webView).requestFocus() // 设置焦点
        requireView().findViewById<WebView>(R.id.webView).settings.displayZoomControls = false // 设置是否显示缩放控件，默认为true
        // 不显示滚动条
        requireView().findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        requireView().findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = false
    }

    @Throws(IOException::class)
    fun readWord(file: String): String? {
        val sdRoot = Environment.getExternalStorageDirectory()
        val outputPathString = sdRoot.absolutePath + File.separator + "mprinter" + File.separator + "html"
        return try {
            WordUtil.convert2Html(file, outputPathString)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private val chromeClient: WebChromeClient = object : WebChromeClient() {}
    private val client: WebViewClient = object : WebViewClient() {
        // The delayed dismiss closes the progress dialog after 2000 ms even if onPageFinished
        // never arrives. html is cleared so markup from the previous page is not used while the
        // new one loads.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            launchOnIO {
                delay(2000)
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                }
            }
            html = null
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            ProgressUtils.dismiss()
            // Runs a javascript: URL inside the page that passes the innerHTML of the first html
            // element to getHtmlSource through the java_obj name registered in setWebView.
            view.loadUrl("javascript:window.java_obj.getHtmlSource(document.getElementsByTagName('html')[0].innerHTML);")
        }
    }

    inner class InJavaScriptLocalObj {
        /**
         * WebView calls this from its own background thread, not the main thread; the method only
         * assigns the field.
         */
        @JavascriptInterface
        fun getHtmlSource(html: String) {
            this@WordDisplay2Fragment.html = html
        }
    }

    private fun printFullWebPicture() {
        // scale converts contentHeight from CSS pixels to screen pixels, and adding 0.5 rounds the
        // result. For example, a height of 2000 at scale 2.625 gives 5250.5, which becomes 5250.
        // Pages above 56683 get a toast instead of a call to printDoc.
        val scale = requireView().findViewById<WebView>(R.id.webView).scale
        val contentHeight  = (requireView().findViewById<WebView>(R.id.webView).contentHeight * scale + 0.5).toInt()
        val width = requireView().findViewById<WebView>(R.id.webView).width
        if (contentHeight <= 56683) {
            printDoc(requireView().findViewById(R.id.webView), width, contentHeight)
        } else {
            ToastUtils.showLong(R.string.word_page_height_too_long_tips)
        }
    }

    companion object {
        /**
         * Builds the bundle that onViewCreated expects. The FileItem goes in through
         * putSerializable, so it has to be Serializable.
         */
        fun newBundle(fileItem: FileItem) = Bundle().apply {
            putSerializable(ARG_PARAM_FILE_ITEM, fileItem)
        }
    }
}
