/*
 * Shows one question's details in a WebView and prints it as an image on a label printer. The
 * question is fetched from one of two endpoints, then rendered twice: once in the visible webView
 * and once in the hidden printWebView, which exists only to be printed. The print button resets
 * printWebView's sections, then opens PrinterWithCallbackDialog. The dialog's toggles call page
 * JavaScript functions, re-run the layout and refresh the estimated print length. Confirming draws
 * printWebView into a 384-pixel-wide or 384-pixel-tall bitmap, saves it as a JPEG and hands the
 * file path to PrinterService.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Question
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.qyapi.PrinterService
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import kotlinx.android.synthetic.main.activity_subject_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubjectDetailActivity : BaseActivity() {

    /**
     * Print orientation: true means horizontal, which sends compose '0' to the page and rotates
     * the saved image by 90 degrees. It is reloaded from preferences before each print.
     */
    private var mIsHorPrint = false
    /**
     * Section switches, written by the dialog callbacks; the visible state itself lives in the
     * page.
     */
    private var mIsPrintStem = true
    private var mIsPrintOther = true
    private var mIsPrintMethod = true

    /**
     * Set from the response on the main thread; null means the response had no question data.
     */
    var mQuestion: Question? = null
    var mSubjectId: String? = null
    var mQuestionId: String? = null
    /**
     * Selects getAnswerDetail instead of getQustionDetail when fetching.
     */
    var mIsFromRecord = false

    //星号实心图片
    var starBase64 = ""
    //星号空心图片
    var endBase64 = ""

    companion object {
        /**
         * The extra keys here must match the keys read in initView.
         */
        fun start(context: Context, subjectId: String, questionId: String, isFromRecord: Boolean) {
            val intent = Intent(context, SubjectDetailActivity::class.java)
            intent.putExtra("subjectId", subjectId)
            intent.putExtra("questionId", questionId)
            intent.putExtra("isFromRecord", isFromRecord)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // enableSlowWholeDocumentDraw must run before any WebView is created, so it precedes
        // setContentView. Without it, WebView draws only the visible area, and
        // getFullWebViewSnapshot would miss off-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }

        setContentView(R.layout.activity_subject_detail)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)

        initView()
        initData()
        initListener()
    }

    private fun initView() {
        // Missing extras come back as null; getSubjectDetail then sends empty strings instead.
        mQuestionId = intent.getStringExtra("questionId")
        mSubjectId = intent.getStringExtra("subjectId")
        mIsFromRecord = intent.getBooleanExtra("isFromRecord", false)

        tv_title.text = "试题详情"
        // Starts the network fetch; initData and initListener run before the response arrives.
        getSubjectDetail()

    }

    private fun initData() {
        getSpPrintDirection()
    }

    private fun getSpPrintDirection() {
        // Only the exact value PRINT_DIRECTION_HORIZONTAL yields true; a missing key or any other
        // string falls to false.
        val print = SPUtils.getInstance().getString("SP_PRINT_DIRECTION")
        if (print != null || print != "") {
            mIsHorPrint = when (print) {
                "PRINT_DIRECTION_VERTICAL" -> {
                    false
                }
                "PRINT_DIRECTION_HORIZONTAL" -> {
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    private fun getSubjectDetail() {
        // With no connection the method returns before showing progress, so the page stays blank
        // apart from the toast.
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLong(resources.getString(R.string.network_error))
            return
        }

        ProgressUtils.show(this)
        // Network calls run inside launchOnIO; each branch switches to Dispatchers.Main before
        // touching views.
        launchOnIO {
            val detailRes = if (mIsFromRecord) {
                // The from-record endpoint takes an extra constant argument "1"; a null id is sent
                // as an empty string.
                ApiClient.apiService
                    .getAnswerDetail(mQuestionId ?: "", mSubjectId ?: "", "1")
                    .await()
            } else {
                ApiClient.apiService
                    .getQustionDetail(mQuestionId ?: "", mSubjectId ?: "")
                    .await()
            }
            if (detailRes.status == Result.SUCCESS) {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    // webView is made visible first; if data is null, showEmptyLayout then hides
                    // it again.
                    webView.visibility = View.VISIBLE
                    mQuestion = detailRes.data
                    // The print page is built before the display page; both come from the same
                    // Question.
                    mQuestion?.let { initPrintWebView(it) }
                    if (mQuestion == null) {
                        showEmptyLayout()
                    }
                    detailRes.data?.let { initWebView(it) }
                }
            } else if (detailRes.status == Result.REQUEST_LIMIT) {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    showLimitLayout()
                }
            } else {
                withContext(Dispatchers.Main) {
                    // On other failures the server's msg is shown, but unlike showEmptyLayout the
                    // icon, retry button and printWebView are left as they are.
                    layout_empty.visibility = View.VISIBLE
                    webView.visibility = View.GONE
                    tv_empty.text = detailRes.msg
                    ProgressUtils.dismiss()
                }
            }

        }
    }

    private fun initListener() {

        iv_back.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Dismissing here covers a back press while the request's progress dialog is still
                // open.
                ProgressUtils.dismiss()
                this@SubjectDetailActivity.finish()
            }
        })

        tv_retry.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The retry button closes the screen rather than repeating the request.
                this@SubjectDetailActivity.finish()
            }
        })

        iv_right.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // isPrintAble comes from BaseActivity; when it returns false the print flow does
                // not start.
                if (!isPrintAble()) {
                    return
                }
                // Reloaded because onComposeChange in an earlier dialog may have stored a new
                // direction.
                getSpPrintDirection()
                // Resets the page to compose '0' with stem and method shown and other hidden;
                // setupPrint then applies the real orientation.
                initWebCompose()
                showMethod()
                showStem()
                hideOther()
                setupPrint()
                "ac_questionDetail2_print".sendEventToMob()
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initWebView(question: Question) {
        // JavaScript is needed for loadContent; file access is allowed, but file URLs may not
        // reach other origins.
        webView.settings?.apply {
            javaScriptEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            loadsImagesAutomatically = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
        }

        val html = HtmlUtil.getQuestionDetailHtml(this,question)

        // A null base URL loads the generated HTML as in-memory data.
        webView.loadDataWithBaseURL(null, html,"text/html","utf-8",null)

        // The two star icons are PNG-encoded (the quality value does not affect lossless PNG) and
        // Base64-encoded, so the page can use them as data: URIs.
        val starFillBitMap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_start_filled)
        val starBorderBitMap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_start_empty)
        val fillBytes = ByteArrayOutputStream()
        val bordeByttes = ByteArrayOutputStream()
        starFillBitMap.compress(Bitmap.CompressFormat.PNG, 100, fillBytes)
        starBorderBitMap.compress(Bitmap.CompressFormat.PNG, 100, bordeByttes)

        val fillBte = fillBytes.toByteArray()
        val borderBte = bordeByttes.toByteArray()

        starBase64 = Base64.encodeToString(fillBte, Base64.DEFAULT)
        endBase64 = Base64.encodeToString(borderBte, Base64.DEFAULT)

        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // JSONObject.quote turns degreeStartNumber into a quoted, escaped JavaScript
                // string literal, e.g. 3 becomes "3".
                val postUrl = "javascript:loadContent('data:image/png;base64," + starBase64 + "','data:image/png;base64," + endBase64 + "'," + JSONObject.quote(question.degreeStartNumber.toString()) + ")"
                // onPageFinished runs on the main thread, so Handler() posts back to it after 100
                // ms, before loadContent is called.
                Handler().postDelayed({
                    webView.loadUrl(postUrl)
                }, 100)
            }

        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initPrintWebView(question: Question) {
        printWebView.settings.apply {
            javaScriptEnabled = true
        }
        // Fixed 100 percent scale, so the measured content size matches the content-size values
        // used for printing.
        printWebView.setInitialScale(100);
        // The print button appears only after a question has loaded.
        iv_right.visibility = View.VISIBLE

        val html = HtmlUtil.getPrintHtml(this, question.label ,question.content,question.options, question.points, question.discuss, question.analyse, question.method)
        printWebView.loadDataWithBaseURL(null, html, "text/html","utf-8", null)
                printWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // initPage runs 50 ms after load; the section and compose functions called later
                // depend on the page being ready.
                printWebView.postDelayed(Runnable {
                    printWebView.evaluateJavascript("javascript:initPage()") { }
                }, 50)
            }

        })
    }

    private fun setupPrint() {
        // onConfirm reads concentration and count from the dialog at the moment of confirmation.
        val dialog = object : PrinterWithCallbackDialog(this,0 , 0f, mIsHorPrint) {
            override fun onConfirm() {
                print(getConcentration(), getCount())
                "ac_questionDetail2_printComplete".sendEventToMob()
            }
        }
        // Horizontal maps to compose 0 and vertical to 1; this is the same mapping relayoutHtml
        // uses.
        setWebCompose(if (mIsHorPrint) 0 else 1, dialog)
        dialog.setOnValueChangeListener( object : PrinterWithCallbackDialog.OnValueChangeListener {

            override fun onStemCheckChange(stem: Boolean) {
                if (stem) showStem() else hideStem()
                mIsPrintStem = stem
                // Each toggle changes the page content, so the layout and print length are
                // recomputed.
                relayoutHtml(dialog)
            }

            override fun onCommentCheckChange(comment: Boolean) {
                if (comment) showOther() else hideOther()
                mIsPrintOther = comment
                relayoutHtml(dialog)
            }

            override fun onAnalysisCheckChange(analysis: Boolean) {
                if (analysis) showMethod() else hideMethod()
                mIsPrintMethod = analysis
                relayoutHtml(dialog)
            }

            override fun onComposeChange(isHor: Boolean) {
                // The choice is saved so that getSpPrintDirection returns it on the next print.
                mIsHorPrint = isHor
                if (mIsHorPrint) {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_HORIZONTAL")
                } else {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
                }
                relayoutHtml(dialog)
            }

        })
        dialog.setAnserEnable(false)
        dialog.setContentEnable(true)
        dialog.show()

        // Called after show() so the isShowing guard in showHeight passes.
        showHeight(dialog)
    }

    private fun relayoutHtml(dialog: PrinterWithCallbackDialog) {
        // setWebCompose runs in the callback, so the new compose is applied only after
        // clearBodyStyle has finished.
        printWebView.evaluateJavascript("javascript: clearBodyStyle()") {
            if (mIsHorPrint) {
                setWebCompose(0, dialog)
            } else {
                setWebCompose(1, dialog)
            }
        }
    }

    private fun setWebCompose(compose: Int, dialog: PrinterWithCallbackDialog) {
        val jsToUpdateCompose = "javascript:setCompose('" + compose + "')"
        Log.e("xxx", jsToUpdateCompose)
        // The callback fires after setCompose completes, so the length shown is for the new
        // layout.
        printWebView.evaluateJavascript(jsToUpdateCompose) { showHeight(dialog) }
    }

    private fun showHeight(dialog: PrinterWithCallbackDialog) {
        if (mIsHorPrint) {
            // Horizontal prints use content width, vertical prints use height. Both scale by
            // 0.12/1000; e.g. 2500 becomes 2500 × 0.12 / 1000 = 0.3 for setPrintLength.
            printWebView.evaluateJavascript("javascript:getContentWidth()") {
                // JavaScript results arrive asynchronously, so the dialog may already be closed;
                // the result string must parse as an integer or toInt throws.
                if(dialog.isShowing){
                    var width: Int = it.toInt()
                    dialog.setPrintLength(width * 0.12f / 1000)
                }
            }
        } else {
            printWebView.evaluateJavascript("javascript:getContentHeight()") {
                if(dialog.isShowing){
                    var height: Int = it.toInt()
                    dialog.setPrintLength(height * 0.12f / 1000)
                }
            }
        }


    }

    private fun print(concentration: Int, count: Int) {
        // The file name is the current time in milliseconds, so each print writes a new JPEG under
        // PathUtil.images().
        val filePath = PathUtil.images() + File.separator + System.currentTimeMillis() + ".jpg"
        var printWebView = findViewById(R.id.printWebView) as WebView
        // The snapshot is written synchronously, so the file exists when printIt receives its
        // single-element path array.
        getFullWebViewSnapshot(filePath, printWebView)
        PrinterService.printIt(this, concentration, count, arrayOf(filePath))
    }

    private fun showStem() {
        printWebView.evaluateJavascript("javascript:showStem()") {
        }
    }

    private fun hideStem() {
        printWebView.evaluateJavascript("javascript:hideStem()") {
        }
    }

    private fun showOther() {
        printWebView.evaluateJavascript("javascript:showOther()") {
        }
    }

    private fun hideOther() {
        printWebView.evaluateJavascript("javascript:hideOther()") {
        }
    }

    private fun showMethod() {
        printWebView.evaluateJavascript("javascript:showMethod()") {
        }
    }

    private fun hideMethod() {
        printWebView.evaluateJavascript("javascript:hideMethod()") {
        }
    }

    private fun initWebCompose() {
        printWebView.evaluateJavascript("javascript:setCompose('0')") {
        }
    }


    private fun getFullWebViewSnapshot(path: String, webView: WebView) {
        // UNSPECIFIED specs let the WebView measure its full content size. layout then makes draw
        // cover the whole document, not just the screen-sized viewport.
        webView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)

        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()

        val width: Int
        val height: Int

        // One side is fixed at 384 pixels. Horizontal output is later rotated, so both cases end
        // up 384 pixels wide.
        if (mIsHorPrint) {
            width = webView.measuredWidth
            height = 384
        } else {
            width = 384
            height = webView.measuredHeight
        }

        // ARGB_8888 uses 4 bytes per pixel; e.g. 384 × 3000 takes 4,608,000 bytes.
        val canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(canvasBitmap)
        val paint = Paint()
        paint.isAntiAlias = false
        canvas.drawBitmap(canvasBitmap, 0f, 0f + height, paint)
        // Content outside the bitmap bounds is clipped, e.g. anything past 384 pixels across in
        // vertical mode.
        webView.draw(canvas)
        webView.capturePicture()

        if (mIsHorPrint) {
            // A rotation of 90 degrees turns a measuredWidth × 384 bitmap into 384 ×
            // measuredWidth; e.g. 2000 × 384 becomes 384 × 2000.
            var rotateBitmap = rotaingImageView(90f, canvasBitmap)
            ImageUtils.saveToJPEGFile(path, false, rotateBitmap)
        } else {
            ImageUtils.saveToJPEGFile(path, false, canvasBitmap)
        }
    }

    /**
     * 旋转图片
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    private fun rotaingImageView(angle: Float, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With filter set to true the rotated pixels are smoothed; the result is a bitmap sized to
        // the rotated bounds.
        val returnBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The identity check prevents recycling the bitmap that is being returned, in case
        // createBitmap returned its input.
        if (returnBmp != bitmap && !bitmap.isRecycled()) { // 先前的图片bitmap如果不再使用则将其释放。
            bitmap.recycle()
        }
        return returnBmp
    }


    /**
     * Used when the request succeeds without data; the retry button stays visible.
     */
    fun showEmptyLayout() {
        layout_empty.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        printWebView.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_empty_result)
        tv_retry.visibility = View.VISIBLE
        tv_empty.text = resources.getString(R.string.subject_result_empty)
    }

    /**
     * Used for REQUEST_LIMIT; here the retry button is hidden and the limit message is shown.
     */
    fun showLimitLayout() {
        layout_empty.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        printWebView.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_upper_limit)
        tv_retry.visibility = View.GONE
        tv_empty.text = resources.getString(R.string.request_limit)
    }
}
