/*
 * Hosts a browser screen that loads a fixed start page and lets the user type an address, go back
 * and forward, scale text and strip images. It can also print the page as a picture or pass its
 * text to a horizontal text print screen. onViewCreated wires every control and installs both
 * clients. When a page finishes, script sends the document's inner HTML back through the java_obj
 * bridge into the html field, and onPageStarted clears that field on each new load. The text size
 * and vertical plate controls are enabled only by enterTextMode and are disabled again when text
 * mode is unchecked.
 */
package com.landarix.mprinter.ui.print

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.landarix.mprinter.R
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.ProgressUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

class WebFragment : BaseFragment() {
    /**
     * printWebPicture compares against these two mode values, and any other value prints nothing.
     */
    private val PRINT_MODE_ALL_PAGE = 1
    private var PRINT_MODE_CURRENT_PAGE = 0
    /**
     * Text zoom percent, starting at 100 and stepped by 25 within the range 50 to 200 by the large
     * and small buttons.
     */
    private var fontSize = 100
    /**
     * Stays null from the start of a page load until the bridge call arrives after that page
     * finishes, so the vertical plate button does nothing in that window.
     */
    private var html: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lets the whole page be drawn when capturing it for printing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This must run before any WebView is created, which is why it comes ahead of
            // inflating the layout that contains one.
            WebView.enableSlowWholeDocumentDraw()
        }
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {

           finish()

        }

        // Both clients are set before the first load so that onPageStarted and onPageFinished also
        // fire for the start page.
        requireView().findViewById<WebView>(R.id.web_view).webChromeClient = chromeClient
        requireView().findViewById<WebView>(R.id.web_view).webViewClient = client

        // JavaScript and the java_obj bridge must be set up before loadUrl, because an added
        // interface only becomes visible to pages loaded after it.
        setWebView()
        //加载您要加载的网址
        requireView().findViewById<WebView>(R.id.web_view).loadUrl("https://weixin.sogou.com")

        val webSettings = requireView().findViewById<WebView>(R.id.web_view).settings
        webSettings.textZoom = fontSize

        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.wechatnumber)

        // Both navigation buttons start disabled, and onPageFinished enables them from canGoBack
        // and canGoForward.
        requireView().findViewById<Button>(R.id.back).isEnabled = false
        requireView().findViewById<Button>(R.id.go_forward).isEnabled = false

        requireView().findViewById<EditText>(R.id.web_address).setText("https://weixin.sogou.com")
        // Returning false lets the editor's default action handling continue after the search is
        // started.
        requireView().findViewById<EditText>(R.id.web_address).setOnEditorActionListener { _, _, _ ->
            search()
            false
        }

        // Text size choice is unavailable until text mode is entered.
        requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).isEnabled = false

        requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).setOnCheckedChangeListener { _, isCheck ->

            val visibility = if (isCheck) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.view_text_size_choose).visibility = visibility
        }

        requireView().findViewById<ImageButton>(R.id.large).setOnClickListener {

            // Each tap adds 25 and clamps at 200, so 175 goes to 200 and a further tap stays at
            // 200.
            fontSize += 25
            if (fontSize > 200) {
                fontSize = 200
            }
            val webSettings = requireView().findViewById<WebView>(R.id.web_view).settings
            webSettings.textZoom = fontSize
        }

        requireView().findViewById<ImageButton>(R.id.small).setOnClickListener {

            // Each tap subtracts 25 and clamps at 50, so 75 goes to 50 and a further tap stays at
            // 50.
            fontSize -= 25
            if (fontSize < 50) {
                fontSize = 50
            }
            val webSettings = requireView().findViewById<WebView>(R.id.web_view).settings
            webSettings.textZoom = fontSize
        }

        requireView().findViewById<CheckBox>(R.id.cb_text_mode).setOnCheckedChangeListener { _, isCheck ->

            if (isCheck) enterTextMode()
            else {
                // Reloading the original URL brings back the images that enterTextMode removed
                // from the page, after which the text-mode controls are unchecked and disabled.
                requireView().findViewById<WebView>(R.id.web_view).loadUrl(requireView().findViewById<WebView>(R.id.web_view).originalUrl)
                requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).isEnabled = false
                requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).isChecked = false
                requireView().findViewById<Button>(R.id.verticalplate).isEnabled = false
            }
        }
        // Toggling the print panel always unchecks the text size setting, whose own listener then
        // hides its panel, so both panels are not open at once.
        requireView().findViewById<CheckBox>(R.id.print).setOnCheckedChangeListener { _, isCheck ->
            requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).isChecked = false
            val visibility = if (isCheck) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.view_print_choose).visibility = visibility

        }

        // Hides the print choice panel after the capture is requested.
        requireView().findViewById<FrameLayout>( R.id.print_current).setOnClickListener {
            printWebPicture(PRINT_MODE_CURRENT_PAGE)
            requireView().findViewById<View>(R.id.view_print_choose).visibility = View.GONE
        }

        requireView().findViewById<FrameLayout>(R.id.print_all).setOnClickListener {
            printWebPicture(PRINT_MODE_ALL_PAGE)
            requireView().findViewById<View>(R.id.view_print_choose).visibility = View.GONE
        }
        requireView().findViewById<Button>(R.id.search).setOnClickListener {
            search()
        }
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            // Clearing focus and hiding the keyboard leaves the address empty without loading
            // anything.
            requireView().findViewById<EditText>(R.id.web_address).setText("")
            requireView().findViewById<EditText>(R.id.web_address).clearFocus()
            hideSoftInput()
        }
        requireView().findViewById<Button>(R.id.back).setOnClickListener {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
        }
        requireView().findViewById<Button>(R.id.go_forward).setOnClickListener {
            requireView().findViewById<WebView>(R.id.web_view).goForward()
        }
        requireView().findViewById<Button>(R.id.verticalplate).isEnabled = false
        requireView().findViewById<Button>(R.id.verticalplate).setOnClickListener {

            // Jsoup's text() joins all text nodes into one whitespace-normalised string, and the
            // print screen is opened only when that text is non-empty.
            if (!TextUtils.isEmpty(html)) {
                val doc = Jsoup.parse(html!!)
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

    /**
     * Registered under the name java_obj, so page script can call getHtmlSource, which only stores
     * the string it receives.
     */
    inner class InJavaScriptLocalObj {

        /**
         * Bridge methods run on a JavaScript bridge thread rather than the main thread, and this
         * one only assigns the field.
         */
        @JavascriptInterface
        fun getHtmlSource(html: String) {
            this@WebFragment.html = html
        }
    }

    private val chromeClient = object : WebChromeClient() {
    }

    private val client: WebViewClient = object : WebViewClient() {

        // Shows the progress indicator and schedules a dismiss on the main thread after 2000 ms,
        // so it clears even if onPageFinished comes late. Clearing html keeps the previous page's
        // text from being printed.
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            context?.let {
                ProgressUtils.show(it)
                launchOnIO {
                    delay(2_000)
                    withContext(Dispatchers.Main) { ProgressUtils.dismiss() }
                }
            }
            html = null
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            ProgressUtils.dismiss()

            // getView returns null once the view is destroyed, so a page finishing after the
            // screen is left skips the button updates.
            val root = getView()
            if (root != null && root.findViewById<WebView>(R.id.web_view) != null) {
                root.findViewById<Button>(R.id.back).isEnabled = root.findViewById<WebView>(R.id.web_view).canGoBack()
                root.findViewById<Button>(R.id.go_forward).isEnabled = root.findViewById<WebView>(R.id.web_view).canGoForward()
            }

            // Sends the innerHTML of the html element, meaning its head and body without the html
            // tag itself, to getHtmlSource, which fills the html field.
            view.loadUrl("javascript:window.java_obj.getHtmlSource(document.getElementsByTagName('html')[0].innerHTML);")
        }
    }

    private fun search() {
        val input = requireView().findViewById<EditText>(R.id.web_address)
        val url = input.text.toString().trim { it <= ' ' }
        val s = if (!url.startsWith("http")) "http://$url" else url
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(s)
        requireView().findViewById<EditText>(R.id.web_address).clearFocus()
    }

    private fun enterTextMode() {
        // getElementsByTagName returns a live collection that shrinks with each removal, so the
        // loop keeps removing the first img until none remain. Only the current page's DOM
        // changes, and the html field is left as it was.
        requireView().findViewById<WebView>(R.id.web_view)
            .loadUrl("javascript:var element,imgElements = document.getElementsByTagName('img');while (imgElements.length>0) {element = imgElements[0];element.parentElement.removeChild(element);}")
        requireView().findViewById<CheckBox>(R.id.cd_text_size_setting).isEnabled = true
        requireView().findViewById<Button>(R.id.verticalplate).isEnabled = true
    }

    /**
     * Enables JavaScript, registers the bridge, lays pages out at a wide viewport zoomed out to
     * fit the width, and sets a flat background without scrollbars.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).addJavascriptInterface(InJavaScriptLocalObj(), "java_obj")
        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptCanOpenWindowsAutomatically = true
        requireView().findViewById<WebView>(R.id.web_view).settings.setSupportZoom(true)
        requireView().findViewById<WebView>(R.id.web_view).settings.builtInZoomControls = true
        requireView().findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.web_view).settings.setAppCacheEnabled(true)
        requireView().findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true
        requireView().findViewById<WebView>(R.id.web_view).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true
        requireView().findViewById<WebView>(R.id.web_view).requestFocus()
        requireView().findViewById<WebView>(R.id.web_view).setBackgroundColor(Color.parseColor("#F6F6F6"))
        requireView().findViewById<WebView>(R.id.web_view).isHorizontalScrollBarEnabled = false
        requireView().findViewById<WebView>(R.id.web_view).isVerticalScrollBarEnabled = false
    }

    /**
     * 打印
     */
    private fun printWebPicture(type: Int) {
        // Current page mode captures the container as it is currently shown on screen.
        if (type == PRINT_MODE_CURRENT_PAGE) {
            val layout = requireView().findViewById<FrameLayout>(R.id.web_container)
            printIt(layout)


        } else if (type == PRINT_MODE_ALL_PAGE) {
            val scale = requireView().findViewById<WebView>(R.id.web_view).scale
            // contentHeight is in CSS pixels, so it is multiplied by the scale and rounded with
            // +0.5. For example, 1000 × 2.625 + 0.5 = 2625.5, which becomes 2625.
            val heights = (requireView().findViewById<WebView>(R.id.web_view).contentHeight * scale + 0.5).toInt()
            val webWidth = requireView().findViewById<WebView>(R.id.web_view).width

            //根据webview实际高度进行截图
            printIt(requireView().findViewById<WebView>(R.id.web_view), webWidth, heights)
        }
    }

    /**
     * Offsets are fractions of the view's own height, so startY 1 to endY 0 slides in from one
     * full height below over 500 ms, slowing as it ends.
     */
    private fun createVerticalAnimation(startY: Float, endY: Float): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, startY,
            Animation.RELATIVE_TO_SELF, endY
        )
        animation.duration = 500
        animation.interpolator = DecelerateInterpolator()
        return animation
    }

    /**
     * Same as the vertical version, but the offsets are fractions of the view's own width along X.
     */
    private fun createHorizontalAnimation(startX: Float, endX: Float): Animation {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, startX,
            Animation.RELATIVE_TO_SELF, endX,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 500
        animation.interpolator = DecelerateInterpolator()
        return animation
    }
}
