/*
 * Shows a scanned question for the user to confirm before going on. onViewCreated reads an image
 * path and a Question from the arguments on a background coroutine, then on the main thread fills
 * an asset HTML template with them and renders it in a WebView, which calls a page script once
 * loaded. From this screen the user can go back, move on to QuestionDetailFragment after fetching
 * the current stage from the API, or open ImageEnhanceFragment to correct the scan. A one-time
 * tour guide highlights the correction area until its overlay is tapped.
 */
package com.landarix.mprinter.ui.print.scan

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.ResourceUtils
import com.blankj.utilcode.util.StringUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Question
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.LandscapeBackAbleActivity
import com.landarix.mprinter.utils.HtmlUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class SubjectCheckFragment : BaseFragment() {

    companion object {

        private const val BUNDLE_ORIG_IMAGE_PATH = "BUNDLE_ORIG_IMAGE_PATH"
        private const val BUNDLE_QUESTION = "BUNDLE_QUESTION"

        /**
         * Builds the argument Bundle that onViewCreated reads back; the Question is stored as a
         * Serializable.
         */
        fun newBunble(pathImage: String, question: Question): Bundle {
            return Bundle().apply {
                putString(BUNDLE_ORIG_IMAGE_PATH, pathImage)
                putSerializable(BUNDLE_QUESTION, question)
            }
        }

    }

    /**
     * Set from the arguments inside the background coroutine; reading it before that coroutine
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var originalImagePath: String
    private lateinit var question: Question
    /**
     * Assigned by playOn in initGuide and cleaned up by the overlay's click listener, so it is
     * only touched after the guide has been shown.
     */
    private lateinit var tourGuide: TourGuide

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setPageName("pg_subjectCheck")
        return inflater.inflate(R.layout.fragment_subject_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        // Correction starts disabled because its handler reads originalImagePath and question,
        // which are not set yet.
        requireView().findViewById<ImageView>(R.id.iv_error).isEnabled = false
        if (bundle != null) {
            // The arguments are unpacked off the main thread, and the view work then runs on Main
            // only while the fragment is attached, because requireView would throw otherwise.
            launchOnIO {
                // A missing path becomes empty, which hides the original image in the HTML and
                // makes correction taps do nothing.
                originalImagePath = bundle.getString(BUNDLE_ORIG_IMAGE_PATH, "")
                // The cast throws if the arguments hold no Question.
                question = bundle.getSerializable(BUNDLE_QUESTION) as Question
                withContext(Dispatchers.Main) {
                    if (isAdded) {
                        requireView().findViewById<ImageView>(R.id.iv_error).isEnabled = true
                        initWebView()
                    }
                }
            }
        }

        //返回
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        //跳过
        requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener {

            // Disabled to block repeated taps while the request runs; onPause enables it again
            // once the next screen covers this one.
            requireView().findViewById<ImageView>(R.id.iv_right).isEnabled = false
            launchOnIO {
                // await suspends until the stage info arrives; any status other than SUCCESS
                // leaves the screen unchanged.
                val result = ApiClient.apiService.getCurrentEduInfo().await()
                if (result.status == Result.SUCCESS) {
                    withContext(Dispatchers.Main) {
                        val bundle = Bundle()
                        // This is a static flag on QuestionDetailFragment, shared by every
                        // instance, and it is set before the activity starts.
                        QuestionDetailFragment.BUNDLE_FROM_CAMERA = true
                        bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_URL, question.oriainalImgUrl)
                        bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_PATH, originalImagePath)
                        bundle.putSerializable(QuestionDetailFragment.BUNDLE_QUESTION, question)
                        // data and stageId are both force-unwrapped, so a successful response
                        // without them throws.
                        bundle.putLong(QuestionDetailFragment.BUNDLE_STAGE_ID, result.data!!.stageId!!)
                        bundle.putString(QuestionDetailFragment.BUNDLE_STAGE_NAME, result.data!!.stageName)
                        activity!!.startActivity(
                            BackAbleActivity.newIntent(
                                QuestionDetailFragment::class.java,
                                bundle,
                                false
                            )
                        )
                        "ac_subjectCheck_right".sendEventToMob()
                    }
                }
            }
        }

        //纠错
        requireView().findViewById<ImageView>(R.id.iv_error).setOnClickListener {
            // An empty path means there is no local image to enhance, so the tap is ignored.
            if (TextUtils.isEmpty(originalImagePath)) return@setOnClickListener
            // onResume enables it again when the user returns from enhancement.
            requireView().findViewById<ImageView>(R.id.iv_error).isEnabled = false
            // A null questionId or original image URL is passed on as an empty string.
            activity?.startActivity(LandscapeBackAbleActivity.newIntent(
                    ImageEnhanceFragment::class.java,
                    ImageEnhanceFragment.newBundle(
                        question.questionId ?: "",
                        originalImagePath,
                        question.oriainalImgUrl ?: ""
                    ),
                    false
                )
            )
            "ac_subjectCheck_error".sendEventToMob()
        }


        // The flag is stored only when the overlay is tapped, so the guide appears on every visit
        // until then.
        if (!App.instance.preferences.getBoolean("SUBJECTCHECKFRAGMENT_SHOWED_GUIDE", false)) {
            initGuide()
        }
    }

    /**
     * Builds a click-technique guide pinned to layout_error, with a custom tooltip above and to
     * the left, and an overlay whose hole is moved up by 3.3dp.
     */
    fun initGuide() {
        val builder = TourGuide.create(activity!!) {
            technique = TourGuide.Technique.CLICK
            toolTip {
                shadow { false }
                customView = LayoutInflater.from(context)
                    .inflate(R.layout.tips_view3, null).apply {
                        findViewById<TextView>(R.id.toolTipDescTextView).setText(R.string.skip_to_the_original_interface)
                    } as ViewGroup
                gravity { Gravity.TOP or Gravity.LEFT }
                enterAnimation {
                    // Moves the tooltip down by 100dp over 1 ms and keeps it there with fillAfter,
                    // so it appears already shifted by that amount.
                    TranslateAnimation(0f, 0f, 0f, ConvertUtils.dp2px(100f).toFloat()).apply {
                        duration = 1
                        fillAfter = true
                        interpolator = BounceInterpolator()
                    }
                }
            }
            overlay {
                setHoleOffsets(0, -ConvertUtils.dp2px(3.3f));
                holePadding { 3 }
                // Clicks on the overlay and through the hole are both blocked, so only the
                // overlay's own listener responds.
                disableClick { true }
                disableClickThroughHole { true }
                style { Overlay.Style.ROUNDED_RECTANGLE }
                frameBackgroundResource { R.drawable.frame }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        tourGuide.cleanUp()
                        App.instance.preferences.put("SUBJECTCHECKFRAGMENT_SHOWED_GUIDE", true)
                    }
                }
            }
        }
        tourGuide = builder.playOn(requireView().findViewById<LinearLayout>(R.id.layout_error))
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    internal fun initWebView() {
        val webSettings = requireView().findViewById<WebView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true

        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        val html = getQuestionHtml()
        // With a null base URL the markup loads as about:blank, and the html string is passed as
        // utf-8.
        requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(null, html, "text/html", "utf-8", null)

        // The client is attached after the load call. Once loading finishes it runs
        // showCheckExamDetail in the page and ignores the result.
        requireView().findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.evaluateJavascript("javascript:showCheckExamDetail()") {}
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // The WebView is paused and resumed together with the fragment.
        requireView().findViewById<WebView>(R.id.webView).onResume()
        // Re-enables correction after its click handler disabled it.
        requireView().findViewById<ImageView>(R.id.iv_error).isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        // Re-enables skip after its click handler disabled it for navigation.
        requireView().findViewById<ImageView>(R.id.iv_right).isEnabled = true
        requireView().findViewById<WebView>(R.id.webView).onPause()
    }


    /**
     * Fills placeholders in the detailHTML.html asset and returns the finished page.
     */
    private fun getQuestionHtml(): String {
        var localImg = "file://"
        var orImg = localImg + originalImagePath
        val htmlStr = ResourceUtils.readAssets2String("detailHTML.html")
        // Each replace covers every occurrence of its placeholder; a null content throws here
        // because of the !!.
        var htmlText: String = htmlStr.replace("%stem%", question.content!!)
        // An empty path writes display:none in place of the image placeholder.
        if (StringUtils.isEmpty(originalImagePath)) {
            htmlText = htmlText.replace("%ori-img%", "display:none")
        } else {
            htmlText = htmlText.replace("%ori-img%", orImg)
        }
        htmlText = htmlText.replace("%label%", "")
        val options = question.options
        // Only cateId 1 with non-null options gets option markup from HtmlUtil; every other case
        // puts an empty string in place of %options%.
        var optionHtml = if (question.cateId == 1) {
            options?.let {
                HtmlUtil.getOptionHtml(it).also { optionHtml ->
                    Log.i("optionHtml", optionHtml)
                }
            } ?: ""
        } else {
            ""
        }
        htmlText = htmlText.replace("%options%", optionHtml)
        return htmlText
    }

    /**
     * Builds a full page by concatenation: a head with an external script and stylesheet, then the
     * content and, for cateId 1, each option's questionOption markup in order; a null content or
     * option is appended as the text null.
     */
    private fun getHtml(): String {
        var resultHtml =
            "<html>\n" + "\t<head>\n" + "\t\t<meta charset=\"utf-8\" />\n" + "\t\t<title></title>\n" + "\t\t<script src=\"https://assets.example/library.js\"></script>\n"
        resultHtml += "\t\t<link href=\"https://assets.example/style.css\" rel=\"stylesheet\" >\n"
        resultHtml += "\t</head>\n" + "\t<body>\n"
        resultHtml += question.content
        if (question.cateId == 1) {
            val options = question.options
            if (options != null) {
                for (option in options) {
                    resultHtml += option.questionOption
                }
            }
        }
        resultHtml += "\t</body>\n" + "</html>\n"
        Log.i("html", resultHtml)
        return resultHtml
    }

    /**
     * Builds the same markup as getHtml, step for step.
     */
    private fun getHtmlPath(): String {
        var resultHtml =
            "<html>\n" + "\t<head>\n" + "\t\t<meta charset=\"utf-8\" />\n" + "\t\t<title></title>\n" + "\t\t<script src=\"https://assets.example/library.js\"></script>\n"
        resultHtml += "\t\t<link href=\"https://assets.example/style.css\" rel=\"stylesheet\" >\n"
        resultHtml += "\t</head>\n" + "\t<body>\n"
        resultHtml += question.content
        if (question.cateId == 1) {
            val options = question.options
            if (options != null) {
                for (option in options) {
                    resultHtml += option.questionOption
                }
            }
        }
        resultHtml += "\t</body>\n" + "</html>\n"
        Log.i("html", resultHtml)
        return resultHtml
    }

}
