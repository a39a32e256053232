/*
 * Shows one scanned question in two WebViews, a content view on screen and a print view that is
 * composed and then snapshotted, and lets the user re-edit, save or print it. The arguments choose
 * the mode: a recognized Question is rendered from HTML built by HtmlUtil, while an unrecognized
 * one loads a bundled asset page and passes it the original and cropped image paths through
 * JavaScript. Printing runs a chain of JavaScript calls on the print view (setCompose, showStem,
 * hideOther, then a width or height query) and opens a dialog. On confirm, the view is drawn into
 * a bitmap with one side fixed at 384 pixels, saved as a JPEG and passed to PrinterService. Saving
 * opens SaveSubjectFragment for a result, and an OK result goes straight into the print flow; the
 * helper callback classes receive this fragment and share its public fields.
 */
package com.landarix.mprinter.ui.print.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Question
import com.landarix.mprinter.api.responder.QuestionPoint
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.api.responder.StateInfo
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.encyclopedia.model.UpdateLabelRecordEvent
import com.landarix.mprinter.ui.management.question.PictureRecordFragment
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.qyapi.PrinterService

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

/**
 * The public fields and methods are read and called by the QuestionDetailFragment* helper classes,
 * which are constructed with this fragment instead of capturing local state.
 */
class QuestionDetailFragment : BaseFragment() {

    // region web
    private var mWvPrint: WebView? = null
    private var mWvContent: WebView? = null
    /**
     * Set only in recognized mode and null otherwise, so every use is guarded by let.
     */
    private var mQuestion: Question? = null // 正确的情况下,没有编辑的
    private var mPrintType: String? = null
    /**
     * True when no generated image path was passed. It selects HTML rendering or the asset page,
     * and a synchronous or background print dialog.
     */
    private var mIsRecognizeCorrect = false
    /**
     * Re-read from preferences before every print. It picks the setCompose argument (0 horizontal,
     * 1 vertical), whether width or height is queried, and the snapshot orientation.
     */
    var mIsHorPrint = false
    /**
     * The mask and viewer form the full-size image overlay, and any tap on or outside the photo
     * hides both.
     */
    var mViewMask: View? = null
    var mPvViewer: PhotoView? = null
    //endregion

    // region title
    private var mIvBack: ImageView? = null
    private var mTvTitle: TextView? = null
    //endregion

    // region bottom
    private var mLlReedit: LinearLayout? = null
    private var mLlPrint: LinearLayout? = null
    private var mLlSave: LinearLayout? = null
    //endregion

    private var mRecord: String? = null // 记录实体的json
    var mRecordItem: Record? = null
    private var mRecordPosition: String? = null
    /**
     * Compared with PictureRecordFragment's simple name in several places to switch paths, URL
     * prefixes and back navigation.
     */
    var mResourceName: String? = null // 来自图片记录的fragment
    /**
     * getLong yields 0 when the key is absent, so this is 0 rather than null for a missing stage.
     */
    var mStateID: Long? = null
    var mSubID: Long? = null

    /**
     * Filled only in unrecognized mode; actionSave substitutes an empty string when it is null.
     */
    private var mQuestionID: String? = null
    var mStateName: String? = null
    var mSubName: String? = null

    /**
     * enableSlowWholeDocumentDraw must run before any WebView is created, which is why it comes
     * before inflation; without it a snapshot only draws the visible part of the page. Content
     * debugging is switched on only when the app is built debuggable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 允许截取整个网页
            WebView.enableSlowWholeDocumentDraw()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((inflater.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }
        setPageName("pg_questionDetail1")
        return inflater.inflate(R.layout.fragment_question_detail, container, false)
    }

    /**
     * The order matters: initBundle fills mResourceName and mGenPath, which initView reads through
     * switchPictureRecordLayout, and initEvent dereferences the views with !!, so it must follow
     * initView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBundle()
        initView(view)
        initEvent()
    }

    /**
     * Requires arguments (!!). The mode follows from whether a generated image path was passed:
     * without one, BUNDLE_QUESTION must hold a Question or the non-null cast throws.
     */
    private fun initBundle() {
        arguments!!.let {
            mOrigImageUrl = it.getString(BUNDLE_ORIG_IMAGE_URL)
            mPath = it.getString(BUNDLE_ORIG_IMAGE_PATH)
            mGenPath = it.getString(BUNDLE_GEN_IMAGE_PATH)
            mStateName = it.getString(BUNDLE_STAGE_NAME)
            mStateID = it.getLong(BUNDLE_STAGE_ID)

            if (mGenPath == null) { // 正确识别题的详情
                mIsRecognizeCorrect = true
                val serializable = it.getSerializable(BUNDLE_QUESTION)
                mQuestion = serializable as Question // 获取正确识别的question
            } else { // 未识别正确识别题的详情
                mIsRecognizeCorrect = false
                mQuestionID = it.getString(BUNDLE_QUESTION_ID)
                // In this branch a missing BUNDLE_SUB_ID gives 0L. In recognized mode mSubID stays
                // null, which lets actionSave fall back to the question's own subject id.
                mSubID = it.getLong(BUNDLE_SUB_ID)
                mSubName = it.getString(BUNDLE_SUB_NAME)
            }
            mResourceName = it.getString(BUNDLE_RESOURCE_NAME) // 标签为来源
            // 记录内容
            mRecord = it.getString(BUNDLE_RECORD_ITEM)
            mRecordPosition = it.getString(BUNDLE_RECORD_POSITION)
            // The record is parsed only when one was passed; otherwise mRecordItem stays null.
            if (mRecord != null) {
                mRecordItem = Gson().fromJson(mRecord, Record::class.java)
            }
        }

        // Read under a literal key and only forwarded unchanged to SaveSubjectFragment.
        mPrintType = arguments?.getString("PRINT_TYPE") // 获取上个fragment传过来的
        getSpPrintDirection()
    }

    private fun initView(view: View) {
        mIvBack = view.findViewById(R.id.iv_toolbar_left)
        mTvTitle = view.findViewById(R.id.tv_toolbar_title)
        mWvPrint = view.findViewById(R.id.wv_print)
        mWvContent = view.findViewById(R.id.wv_content)
        mLlReedit = view.findViewById(R.id.ll_reedit)
        mLlPrint = view.findViewById(R.id.ll_print)
        mLlSave = view.findViewById(R.id.ll_save)
        mPvViewer = view.findViewById(R.id.pv_viewer)
        mViewMask = view.findViewById(R.id.view_mask)
        // 因为点击了查大图的时候 需要添加个蒙层,所以换背景的同时设置透明度
        val background = mViewMask!!.background.mutate()
        background.alpha = 200
        switchPictureRecordLayout()
    }

    /**
     * Only the exact value "PRINT_DIRECTION_HORIZONTAL" gives true. A missing preference or any
     * other string falls to false, which is vertical printing.
     */
    private fun getSpPrintDirection() {
        val sp = SPUtils.getInstance().getString("SP_PRINT_DIRECTION")
        if (sp != null || sp != "") {
            mIsHorPrint = when (sp) {
                //  当选择竖向
                "PRINT_DIRECTION_VERTICAL" -> false
                // 当选择横向
                "PRINT_DIRECTION_HORIZONTAL" -> true
                else -> false
            }
        }
    }

    /**
     * Record update events are observed on the main thread because the consumer works with this
     * fragment's fields, which are also read by UI code.
     */
    private fun initEvent() {
        mIvBack!!.setOnClickListener { onBackPressed() }
        mTvTitle!!.setText(R.string.question_detail)
        initWebView()
        mLlReedit!!.setOnClickListener { actionReedit() }
        mLlSave!!.setOnClickListener { actionSave() }
        mLlPrint!!.setOnClickListener { actionPrint() }
        mPvViewer!!.setOnOutsidePhotoTapListener { mViewMask!!.visibility = View.GONE;mPvViewer!!.visibility = View.GONE }
        mPvViewer!!.setOnPhotoTapListener { t, x, y -> mViewMask!!.visibility = View.GONE;mPvViewer!!.visibility = View.GONE }

        RxBus.getInstance().toObservable(this, UpdateLabelRecordEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(QuestionDetailFragmentRecordUpdateConsumer(this))
            .subscribe()
    }

    /**
     * Clears Glide's memory cache, since this screen may load the generated image at original
     * size.
     */
    override fun onDestroy() {
        activity?.let {
            Glide.get(it).clearMemory()
        }
        super.onDestroy()
    }

    /**
     * Only when opened from PictureRecordFragment: hides re-edit, then loads mGenPath on the IO
     * thread because Glide's get() blocks. The bitmap is rotated 90 degrees into mPrintBitmap, so
     * an 800x600 image becomes 600x800.
     */
    private fun switchPictureRecordLayout() {
        mResourceName?.let {
            if (it == PictureRecordFragment::class.java.simpleName) {
                mLlReedit?.visibility = View.GONE
                launchOnIO { // 转换的时候,联网下载并旋转
                    context?.let { context ->
                        mGenPath?.let { genPath ->
                            val decodeBitmap = Glide.with(context)
                                .asBitmap()
                                .load(genPath)
                                .into(SIZE_ORIGINAL, SIZE_ORIGINAL)
                                .get()
                            val matrix = Matrix()
                            matrix.postRotate(90f)
                            mPrintBitmap = Bitmap.createBitmap(
                                decodeBitmap, 0, 0,
                                decodeBitmap.width, decodeBitmap.height, matrix, true
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Disables the button first so repeated taps do not launch the crop screen more than once.
     */
    private fun actionReedit() {
        mLlReedit!!.isEnabled = false
        ImageCrop2Activity.gotoActivity(activity!!, "")
        "ac_questionDetail1_reedit".sendEventToMob()
    }

    /**
     * A save screen that returns OK leads straight to printing. The direction is read again
     * because it may have changed while the save screen was open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_PRINT_NOW) {
            if (resultCode == Activity.RESULT_OK) {
                getSpPrintDirection()
                showPrintDialog()
            }
        }
    }

    private fun actionPrint() {
        getSpPrintDirection()
        showPrintDialog()
        "ac_questionDetail1_print".sendEventToMob()
    }

    /**
     * Both branches open SaveSubjectFragment inside a BackAbleActivity under
     * REQUEST_CODE_PRINT_NOW. In recognized mode the question id must be non-null, and the subject
     * is mSubID when one was chosen, otherwise question.subjectId.
     */
    private fun actionSave() {
        activity?.let {
            if (mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName) {
                mRecord = Gson().toJson(mRecordItem)
            }
            if (mIsRecognizeCorrect) {
                mQuestion?.let { question ->
                    val bundle = SaveSubjectFragment.newBundle(
                        question.questionId!!,
                        (mSubID ?: question.subjectId!!).toString(), // the subject chosen in ModifySubjectDialog, if any
                        mOrigImageUrl, mGenPath, false,
                        mResourceName, mRecord,
                        mRecordPosition, mPrintType, mPath
                    )
                    startActivityForResult(
                        BackAbleActivity.newIntent(
                            SaveSubjectFragment::class.java,
                            bundle, false
                        ), REQUEST_CODE_PRINT_NOW
                    )
                }
            } else {
                // Unrecognized mode passes an empty string for a missing id; a missing subject id
                // arrives here as 0 from getLong and is sent as "0".
                val bundle = SaveSubjectFragment.newBundle(
                    mQuestionID ?: "", mSubID?.toString() ?: "",
                    mOrigImageUrl, mGenPath, false,
                    mResourceName, mRecord,
                    mRecordPosition, mPrintType, mPath
                )
                startActivityForResult(
                    BackAbleActivity.newIntent(SaveSubjectFragment::class.java, bundle, false)
                    , REQUEST_CODE_PRINT_NOW
                )
            }
            "ac_questionDetail1_save".sendEventToMob()
        }
    }

    /**
     * Returns false on every path. It finishes this screen when opened from the picture record and
     * goes back to the camera screen otherwise.
     */
    override fun onBackPressed(): Boolean {
        if (mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName) {
            finish()
        } else CameraActivity.toCameraActivity(activity)
        return false
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView() {
        // The print view is filled only in recognized mode; with no Question it stays blank.
        mWvPrint!!.settings.apply { //支持js
            javaScriptEnabled = true
        }
        mWvPrint!!.setInitialScale(100)
        mQuestion?.let {
            val printHtml = HtmlUtil.getPrintHtml(
                context,
                "",
                it.content,
                it.options,
                it.points as List<QuestionPoint>?,
                it.discuss,
                it.analyse,
                it.method
            )
            mWvPrint!!.loadDataWithBaseURL(null, printHtml, "text/html;charset=UTF-8", "utf-8", null)
            // Exposed as "quesdetail", so page scripts can call viewer() and modifySubject() on
            // JavaScriptinterface.
            mWvPrint!!.addJavascriptInterface(JavaScriptinterface(activity!!), "quesdetail")
            // initPage is defined by the loaded HTML, so it can only be called once the page has
            // finished loading.
            mWvPrint!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    //调用注入的js函数
                    mWvPrint!!.evaluateJavascript("javascript:initPage()", QuestionDetailFragmentInitPageCallback)
                }
            }
        }

        // File access lets the page load local image paths, and mixed content lets it combine http
        // and https resources.
        mWvContent!!.settings.apply { //支持js
            javaScriptEnabled = true
            // 允许WebView使用File协议
            allowFileAccess = true
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) { //WebView默认不允许加载Http与Https混合内容,需要设置WebView允许其加载混合网络协议内容
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
        }
        if (mIsRecognizeCorrect) {
            mQuestion?.let {
                HtmlUtil.getQuestionDetailHtml(
                    context,
                    it.content,
                    it.options,
                    mPath,
                    mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName,
                    (it.stageName ?: "") + (it.subject ?: ""),
                    it.points as List<QuestionPoint>?,
                    it.analyse,
                    it.discuss,
                    it.method
                ).let { questionHtml ->
                    mWvContent!!.loadDataWithBaseURL(null, questionHtml, "text/html", "utf-8", null)
                    mWvContent!!.addJavascriptInterface(JavaScriptinterface(activity!!), "quesdetail")
                }
            }
        } else {
            // The asset page has no question text; it receives the two image paths and the stage
            // plus subject label through loadContentError once loading finishes.
            mWvContent!!.loadUrl("file:///android_asset/QLayout/QuesDetail.html")
            mWvContent!!.addJavascriptInterface(JavaScriptinterface(activity!!), "quesdetail")
            mWvContent!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    // 注意含有file：//协议
                    val loadUrl = if (mResourceName != null && mResourceName == PictureRecordFragment::class.java.simpleName) {
                        context?.let { context ->
                            if (mStateName != null && mStateName == context.resources.getString(R.string.other)) {
                                mStateName = ""
                            }
                        }
                        "javascript:loadContentError('${escapeJs(mPath)}','${escapeJs(mGenPath)}','${escapeJs("$mStateName$mSubName")}')"
                    } else {
                        "javascript:loadContentError('file://${escapeJs(mPath)}','file://${escapeJs(mGenPath)}','${escapeJs("$mStateName$mSubName")}')"
                        .let {
                            Log.e("method", it)
                            it
                        }
                    }
                    mWvContent!!.loadUrl(loadUrl)
                }
            }
        }
    }

    inner class JavaScriptinterface(internal var context: Context) {
        /**
         * Lets helper classes given this interface reach the owning fragment.
         */
        internal val fragment get() = this@QuestionDetailFragment
        //  与js的调用的方法
        @JavascriptInterface
        @SuppressLint("CheckResult")
        fun viewer() {
            activity!!.runOnUiThread(QuestionDetailFragmentShowViewer(this))
        }

        @JavascriptInterface
        fun modifySubject() {
            showModifySubject()
        }
    }

    /**
     * Returns early when isPrintAble() is false or the permission check fails. Recognized mode
     * composes synchronously (orientation, stem shown, other parts hidden), opens the dialog with
     * initial values 0 and 0f, then measures the content; unrecognized mode builds its template on
     * the IO thread.
     */
    private fun showPrintDialog() {
        if (!isPrintAble()) return
        if (activity != null && requestRuntimePermission()) {
            if (mIsRecognizeCorrect) {
                initWebCompose()
                showStem()
                hideOther()
                val dialog = QuestionDetailFragmentPrintDialog(activity!!, 0, 0f, mIsHorPrint, this)
                dialog.setOnValueChangeListener(QuestionDetailFragmentPrintListener(dialog, this))
                dialog.setAnserEnable(false)
                dialog.show()
                showHeight(dialog)
            } else { // 模板合成耗时
                launchOnIO { showPrintDialogAsync() }
            }
        }
    }

    /**
     * Each step starts in the previous call's callback, so setCompose runs only after
     * clearBodyStyle has finished and the measurement runs only after setCompose.
     */
    fun relayoutHtml(dialog: PrinterWithCallbackDialog) {
        mWvPrint!!.evaluateJavascript("javascript: clearBodyStyle()") {
            if (mIsHorPrint)
                setWebCompose(0, dialog)
            else setWebCompose(1, dialog)
        }
    }

    /**
     * Horizontal prints ask for the content width and vertical ones for the height, which is the
     * dimension that varies in the snapshot. The result is handed to the dialog through
     * QuestionDetailFragmentShowHeightCallback.
     */
    private fun showHeight(dialog: PrinterWithCallbackDialog) {
        val function = if (mIsHorPrint) {
            "javascript:getContentWidth()"
        } else {
            "javascript:getContentHeight()"
        }
        // 注意函数的调用方式
        mWvPrint!!.evaluateJavascript(function, QuestionDetailFragmentShowHeightCallback(dialog))
    }

    /**
     * The file is named after the current time in milliseconds inside PathUtil.images(). The
     * snapshot is written synchronously, so the file exists before its path reaches
     * PrinterService.
     */
    fun print(concentration: Int, count: Int) {
        val path = PathUtil.images() + File.separator + System.currentTimeMillis() + ".jpg"
        getFullWebViewSnapshot(path, mWvPrint!!)
        PrinterService.printIt(activity, concentration, count, arrayOf(path))
    }

    private fun readerCompose() {
        mWvContent!!.evaluateJavascript("javascript:readerCompose()", QuestionDetailFragmentReaderComposeCallback)
    }

    fun showModifySubject() {
        launchOnIO { QuestionDetailFragmentShowModifySubject(this@QuestionDetailFragment)() }
    }

    /**
     * Linear search that returns the index of the matching stage id, or 0 when nothing matches or
     * the list is empty. For ids [3,5,7], an mStateID of 5 gives 1 and an mStateID of 9 gives 0.
     */
    fun getSelectedPeriodIndex(data: List<StateInfo>): Int {
        for (j in 0..(data.size - 1)) {
            if (data.get(j).stageId == mStateID) {
                return j
            }
        }
        return 0
    }

    /**
     * Works the same way for subjects; a null mSubID matches no entry and yields 0.
     */
    fun getSelectedSubjectIndex(data: List<Subject>): Int {
        for (j in 0..(data.size - 1)) {
            if (data.get(j).subjectId == mSubID) {
                return j
            }
        }
        return 0
    }

    /**
     * The label is escaped before being placed in the single-quoted JavaScript argument.
     */
    fun setSubject(stateName: String, subjectName: String) {
        mWvContent!!.loadUrl("javascript:setSubject('${escapeJs(stateName + subjectName)}')")
    }

    // 转义后可放入js的单引号字符串中
    private fun escapeJs(value: String?): String =
        value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    /**
     * Logs the call, then measures again once the new compose mode has been applied.
     */
    private fun setWebCompose(compose: Int, dialog: PrinterWithCallbackDialog) {
        val function = "javascript:setCompose('$compose')".let {
            Log.e("xxx", it)
            it
        }
        mWvPrint!!.evaluateJavascript(function) {
            showHeight(dialog)
        }
    }

    /**
     * Uses the same argument convention as setWebCompose: 0 for horizontal, 1 for vertical.
     */
    private fun initWebCompose() {
        mWvPrint!!.evaluateJavascript("javascript:setCompose('${if (mIsHorPrint) 0 else 1}')", QuestionDetailFragmentInitWebComposeCallback)
    }

    fun showStem() {
        mWvPrint!!.evaluateJavascript("javascript:showStem()", EmptyStringCallback)
    }

    fun hideStem() {
        mWvPrint!!.evaluateJavascript("javascript:hideStem()", QuestionDetailFragmentHideStemCallback)
    }

    fun showOther() {
        mWvPrint!!.evaluateJavascript("javascript:showOther()", QuestionDetailFragmentShowOtherCallback)
    }

    fun hideOther() {
        mWvPrint!!.evaluateJavascript("javascript:hideOther()", QuestionDetailFragmentHideOtherCallback)
    }

    /**
     * Measuring with UNSPECIFIED reports the full content size instead of the on-screen bounds,
     * and the view is laid out at that size as a side effect.
     */
    fun getWebViewWidth(): Int {
        val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        mWvPrint!!.measure(measureSpec, measureSpec)
        val measuredWidth = mWvPrint!!.measuredWidth
        mWvPrint!!.layout(0, 0, measuredWidth, mWvPrint!!.measuredHeight)
        return mWvPrint!!.measuredWidth
    }

    /**
     * Has the same measure-and-layout side effect as getWebViewWidth and returns the height.
     */
    fun getWebViewHeight(): Int {
        val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        mWvPrint!!.measure(measureSpec, measureSpec)
        val measuredWidth = mWvPrint!!.measuredWidth
        mWvPrint!!.layout(0, 0, measuredWidth, mWvPrint!!.measuredHeight)
        return mWvPrint!!.measuredHeight
    }

    /**
     * Lays the view out at its full content size and draws it into a bitmap with one side fixed at
     * 384. Vertical gives 384 by the content height; horizontal gives the content width by 384 and
     * is then rotated. For example, 1000x384 becomes 384x1000 before saving.
     */
    private fun getFullWebViewSnapshot(path: String, webView: WebView) {
        val measureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        webView.measure(measureSpec, measureSpec)
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        var bitmap: Bitmap? = null
        if (mIsHorPrint) {
            bitmap = Bitmap.createBitmap(webView.measuredWidth, 384, Bitmap.Config.ARGB_8888)
        } else {
            bitmap = Bitmap.createBitmap(384, webView.measuredHeight, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(bitmap!!)
        val paint = Paint()
        paint.isAntiAlias = false
        val iHeight = bitmap.getHeight()
        canvas.drawBitmap(bitmap, 0f, iHeight.toFloat(), paint)
        webView.draw(canvas)
        webView.capturePicture()
        if (mIsHorPrint) {
            ImageUtils.saveToJPEGFile(path, false, rotaingImageView(90f, bitmap))
        } else {
            ImageUtils.saveToJPEGFile(path, false, bitmap)
        }
    }

    /**
     * When createBitmap returns a new bitmap, the source is recycled, so callers must not use the
     * input afterwards. Rotating 1000x384 by 90 degrees gives 384x1000.
     */
    private fun rotaingImageView(angle: Float, bitmap: Bitmap): Bitmap {
        // 旋转图片 动作
        val matrix = Matrix()
        matrix.postRotate(angle)
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)
        if (resizedBitmap != bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return resizedBitmap
    }

    /**
     * Finds the last occurrence of clz in the activity list and finishes everything from the entry
     * just below it to the top. For [A,B,C,D] with clz C at index 2, it finishes B, C and D.
     */
    private fun finishToActivity(clz: Class<out Activity>) {
        val activityList = ActivityUtils.getActivityList()
        var index = -1
        for (i in activityList.indices.reversed()) {
            if (activityList[i].javaClass == clz) {
                index = i
                break
            }
        }
        if (index != -1) {
            for (i in index - 1 until activityList.size) {
                val activity = activityList[i]
                ActivityUtils.finishActivity(activity)
            }
        }
    }

    /**
     * Printing continues only when checkPermissionFirst returns true for storage and camera, using
     * request code 19.
     */
    private fun requestRuntimePermission(): Boolean {
        return PermissionsUtils.checkPermissionFirst(
            activity!!,
            19,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        )
    }

    /**
     * For request code 1, collects the denied permission names with no separator and shows them in
     * a short toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1 && grantResults.isNotEmpty()) {
            val sb = StringBuilder()
            val deniedPermission = java.util.ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i])
                    sb.append(permissions[i])
                }
            }
            if (deniedPermission.isNotEmpty()) {
                ToastUtils.showShort(sb.toString())
            }
        }
    }

    /**
     * Argument keys shared with the screens that open this fragment; REQUEST_CODE_PRINT_NOW links
     * the save screen's result to printing.
     */
    companion object {
        val BUNDLE_ORIG_IMAGE_PATH = "BUNDLE_ORIG_IMAGE_PATH"
        val BUNDLE_QUESTION = "BUNDLE_QUESTION"
        val BUNDLE_GEN_IMAGE_PATH = "BUNDLE_GEN_IMAGE_PATH"
        val BUNDLE_SUB_ID = "BUNDLE_SUB_ID"
        val BUNDLE_SUB_NAME = "BUNDLE_SUB_NAME"
        const val BUNDLE_RECORD_ITEM = "BUNDLE_RECORD_ITEM"
        const val BUNDLE_RECORD_POSITION = "BUNDLE_RECORD_POSITION"
        const val BUNDLE_RESOURCE_NAME = "BUNDLE_RESOURCE_NAME"
        val BUNDLE_STAGE_ID = "BUNDLE_STAGE_ID"
        val BUNDLE_STAGE_NAME = "BUNDLE_STAGE_NAME"
        var BUNDLE_QUESTION_ID = "BUNDLE_QUESTION_ID"
        var BUNDLE_ORIG_IMAGE_URL = "BUNDLE_ORIG_IMAGE_URL"
        var BUNDLE_FROM_CAMERA = true
        private const val REQUEST_CODE_PRINT_NOW = 10
    }

    var mPath: String? = null // 原始图 从界面传入
    /**
     * Its presence at creation selects unrecognized mode and the asset-page rendering.
     */
    var mGenPath: String? = null // 切图的全路径
    private var mOrigImageUrl: String? = null
    /**
     * Written from the IO thread in switchPictureRecordLayout and already rotated 90 degrees.
     */
    var mPrintBitmap: Bitmap? = null
}
