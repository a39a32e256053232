/*
 * Shows a paged list of subject items that match filter criteria passed in as JSON, and prints one
 * item by snapshotting an off-screen WebView. start packs the criteria into an intent extra.
 * onCreate decodes them in initView, registers a connectivity receiver and requests page 1. After
 * that, refresh, load-more and reconnect events all go through getSubjectFilterInfo. The shared
 * fields num, hasNextPager, loadingMore and isNetworkAvailable decide whether a request is sent,
 * retried later or answered with the no-more-data footer. Printing sets the page layout from the
 * saved direction, opens a dialog, and on confirm draws the WebView into a bitmap 384 pixels in
 * one dimension, saves it as JPEG and hands the path to PrinterService.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.result.SubjectFilterResultAdapter
import com.landarix.mprinter.ui.material.listener.PermissionListener
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.qyapi.PrinterService
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import kotlinx.android.synthetic.main.activity_subject_result.*
import java.io.File

class SubjectFilterResultActivity : BaseActivity() {

    /**
     * True for horizontal printing. getSpPrintDirection loads it and the dialog's compose change
     * updates it. It selects the JS measuring call, the bitmap shape and the 90 degree rotation in
     * getFullWebViewSnapshot.
     */
    private var mIsHorPrint = false

    companion object {

        /**
         * Connectivity action string, matched both by the IntentFilter and again inside onReceive.
         */
        private const val REGISTER_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE"

        /**
         * Page size sent as "ps" on every request; it is a String because the query map holds only
         * strings.
         */
        const val PRE_REQUEST_PAGER_NUMBER = "10"

        fun start(context: Context,
                  subjectId: String,
                  chapterId: String,
                  bookId: String,
                  no: String,
                  examPoint: String,
                  attributesStr: String) {
            // All criteria travel as one JSON object under the "map" extra. initView reads that
            // key back, and getSubjectFilterInfo reads these entry names, so the three must stay
            // in step.
            val intent = Intent(context, SubjectFilterResultActivity::class.java)
            val bundle = Bundle()
            val map = HashMap<String, String>()
            map["subjectId"] = subjectId
            map["chapterId"] = chapterId
            map["bookId"] = bookId
            map["no"] = no
            map["examPoint"] = examPoint
            map["attributesStr"] = attributesStr
            bundle.putString("map", Gson().toJson(map))
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Blocks overlapping load-more requests. The load-more listener sets it, and both refresh and
     * the offline branch reset it.
     */
    var loadingMore = false


    //网络改变广播
    private var mNetBroadcastReceiver: BroadcastReceiver? = null

    var totalPageNum: Int? = null

    /**
     * Kept so onRequestPermissionsResult can answer the request that was started; a new request
     * replaces the previous listener.
     */
    var mPermissionListener: PermissionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // enableSlowWholeDocumentDraw only takes effect before any WebView exists, so it must run
        // before setContentView inflates printWebView. It lets getFullWebViewSnapshot draw the
        // whole page instead of only the visible part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw()
        }
        // Runs before setContentView so the static default header and footer creators are already
        // set when the layout's SmartRefreshLayout is inflated.
        initRefresh()
        setContentView(R.layout.activity_subject_result)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        // initView must fill filterInfo before initData sends the first request, which reads it.
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        // The TypeToken keeps the generic map type for Gson. If the extra is absent, fromJson
        // returns null and filterInfo stays null.
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        filterInfo = Gson().fromJson<HashMap<String, String>>(intent.getStringExtra("map"), type)
        tv_title.text = "筛选结果"
        recyclerView.adapter = mAdapter
        recyclerView.setItemViewCacheSize(12)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter.setRecyclerView(recyclerView)
        mAdapter.openLoadAnimation(2)
    }

    /**
     * Created on first access, which is the adapter assignment in initView.
     */
    internal val mAdapter: SubjectFilterResultAdapter by lazy { CreateResultAdapter() }


    private fun initData() {
        //初始化下拉刷新
        refreshLayout.setEnableRefresh(true)
        //请求数据前注册网络改变的广播
        registerNetworkReceiver()
        // num starts at 1, so this requests page 1 as a fresh load, which shows the progress
        // dialog.
        getSubjectFilterInfo(false, num)
        getSpPrintDirection()
    }

    /**
     * Page index sent as "pi". Refresh resets it to 1, and load-more sends its current value.
     */
    var num = 1

    /**
     * When false, getSubjectFilterInfo sends nothing and only closes the indicators with the
     * no-more-data footer. Refresh sets it back to true.
     */
    var hasNextPager = true

    /**
     * Maps the stored direction string onto mIsHorPrint. Any value other than the horizontal one,
     * including a missing key, gives vertical.
     */
    fun getSpPrintDirection() {
        val direction = SPUtils.getInstance().getString("SP_PRINT_DIRECTION")
        if (direction != null || direction != "") {
            mIsHorPrint = when (direction) {
                "PRINT_DIRECTION_HORIZONTAL" -> true
                "PRINT_DIRECTION_VERTICAL" -> false
                else -> false
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initListener() {
        iv_back.setOnClickListener { this.finish() }
        // Opens the system settings screen so the user can reconnect, while tv_retry below closes
        // the activity.
        tv_reconnect.setOnClickListener { startActivity(Intent(Settings.ACTION_SETTINGS)) }

        // Child-view clicks in list items go to SubjectFilterChildClickListener, which holds this
        // activity.
        mAdapter.setOnItemChildClickListener(SubjectFilterChildClickListener(this))
        mAdapter.setActionCollectionListener(object : SubjectFilterResultAdapter.ActionCollectionListener {
            override fun actionCollection(position: Int, view: View) {
                // The adapter reports the clicked position and view, and actionCollectionExam does
                // the work.
                actionCollectionExam(mAdapter, position, view)
            }
        })
        tv_retry.setOnClickListener { this.finish() }

        refreshLayout.setOnRefreshListener {

            // Refresh resets every paging flag before asking for page 1. Without hasNextPager =
            // true, a list that reached its end would never reload.
            num = 1
            hasNextPager = true
            refreshLayout.setNoMoreData(false)
            loadingMore = false
            getSubjectFilterInfo(false, num)
        }
        refreshLayout.setOnLoadMoreListener {
            // Ignores further load-more events until loadingMore is cleared again.
            if (!loadingMore) {
                loadingMore = true
                getSubjectFilterInfo(true, num)
            }
        }


    }

    /**
     * Set false only when a request finds no connection. The receiver acts on the change back to
     * connected, so it retries once per reconnect rather than on every broadcast.
     */
    private var isNetworkAvailable = true

    //注册网络改变的广播
    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        filter.addAction(REGISTER_CONNECTIVITY)
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == REGISTER_CONNECTIVITY) {
                    if (NetworkUtils.isConnected()) {
                        if (!isNetworkAvailable) {
                            isNetworkAvailable = true
                            // After reconnecting, an empty list is reloaded from page 1 as a fresh
                            // load. Otherwise the current num is fetched as more data, keeping the
                            // rows already shown.
                            if (mAdapter.data.size == 0) {
                                //如果没有数据
                                getSubjectFilterInfo(false, 1)
                            } else {
                                getSubjectFilterInfo(true, num)
                            }
                        }
                    }
                }
            }
        }
        // Registered in initData and unregistered in onDestroy. The field is nulled there so the
        // receiver is unregistered only once.
        registerReceiver(mNetBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        //销毁网络监听广播
        if (mNetBroadcastReceiver != null) {
            unregisterReceiver(mNetBroadcastReceiver)
            mNetBroadcastReceiver = null
        }

    }

    @SuppressLint("SetTextI18n")
    private fun getSubjectFilterInfo(isMoreData: Boolean, pagerNum: Int) {
        if (!hasNextPager) {
            // This text is static on ClassicsFooter, so it applies to every footer of that class.
            // The calls then stop both refresh and load-more and show the all-loaded footer.
            ClassicsFooter.REFRESH_FOOTER_ALLLOADED = this.resources.getString(R.string.no_more_data)
            refreshLayout.finishLoadMore()
            refreshLayout.finishRefresh()
            refreshLayout.setNoMoreData(true)
            refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            if (NetworkUtils.isConnected()) {
                // Only fresh loads show the progress dialog; load-more relies on the footer
                // animation.
                if (!isMoreData) {
                    ProgressUtils.show(this)
                }
                // Query keys are renamed from the intent map: subjectId to sjid, bookId to bid,
                // chapterId to bcid, attributesStr to valuesStr. A missing entry is sent as an
                // empty string.
                val queryMap = HashMap<String, String>()
                filterInfo?.let {
                    queryMap["sjid"] = it["subjectId"] ?: ""
                    queryMap["bid"] = it["bookId"] ?: ""
                    queryMap["no"] = it["no"] ?: ""
                    queryMap["pi"] = pagerNum.toString()
                    queryMap["ps"] = PRE_REQUEST_PAGER_NUMBER
                    queryMap["bcid"] = it["chapterId"] ?: ""
                    queryMap["valuesStr"] = it["attributesStr"] ?: ""
                }
                // The query, mode flag and page number go to loadSubjectFilterInfo inside
                // launchOnIO; this method does not handle the response itself.
                launchOnIO { loadSubjectFilterInfo(this@SubjectFilterResultActivity, queryMap, isMoreData, pagerNum) }
            } else {
                // Marks the app offline so the connectivity receiver retries once the network
                // returns.
                isNetworkAvailable = false
                // With no rows the full no-network screen is shown. Otherwise the list stays, the
                // indicators are closed after 10 ms, and a toast reports the error.
                when (mAdapter.data.size) {
                    0 -> showNoNetworkLayout()
                    else -> {
                        // Cleared so a later load-more is not blocked by the failed attempt.
                        loadingMore = false
                        Handler().postDelayed({
                            refreshLayout.finishRefresh()
                            refreshLayout.finishLoadMore()
                        }, 10)
                        ToastUtils.showLong(resources.getString(R.string.network_error))
                    }
                }
            }
        }
    }

    internal var filterInfo: HashMap<String, String>? = null


    fun actionCollectionExam(adapter: SubjectFilterResultAdapter, position: Int, view: View) {
        // The progress dialog is shown before the IO work; ActionCollectionExamCoroutine receives
        // the adapter, position and view.
        ProgressUtils.show(this)
        launchOnIO { ActionCollectionExamCoroutine(this@SubjectFilterResultActivity, adapter, position, view).run() }
    }

    private fun initRefresh() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(SubjectFilterRefreshHeaderCreator)
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator(SubjectFilterRefreshFooterCreator)
    }

    internal fun setupPrint() {
        // Sets compose to the saved direction, using the same values as relayoutHtml, before the
        // dialog opens and measures.
        setWebCompose(if (mIsHorPrint) 0 else 1)
        // The dialog starts with the current direction. On confirm it prints with the dialog's
        // concentration and count, then logs the completion event.
        val printerWithCallbackDialog = object : PrinterWithCallbackDialog(this, 0, 0F,mIsHorPrint) {
            override fun onConfirm() {
                print(getConcentration(), getCount())
                "ac_filterResult_printComplete".sendEventToMob()
            }
        }
        printerWithCallbackDialog.setOnValueChangeListener(object : PrinterWithCallbackDialog.OnValueChangeListener {
            override fun onStemCheckChange(stem: Boolean) {
            }

            override fun onAnalysisCheckChange(analysis: Boolean) {
            }

            override fun onCommentCheckChange(comment: Boolean) {
            }

            override fun onComposeChange(isHor: Boolean) {
                // Saved under the same key getSpPrintDirection reads, so the choice carries over
                // to later visits. relayoutHtml then re-renders and re-measures the page.
                mIsHorPrint = isHor
                if (mIsHorPrint) {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_HORIZONTAL")
                } else {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
                }
                relayoutHtml(printerWithCallbackDialog)
            }
        })
        printerWithCallbackDialog.setContentEnable(false)
        printerWithCallbackDialog.show()
        // Asks the page for its content size after the dialog is shown; the answer comes back
        // asynchronously through ShowHeightCallback.
        showHeight(printerWithCallbackDialog)
    }

    @SuppressLint("SetJavaScriptEnabled")
    internal fun initWebView(data: SubjectInfoBean.Data) {
        // Needed because every later step calls page functions such as setCompose, clearBodyStyle,
        // getContentWidth, showStem and hideOther through evaluateJavascript.
        printWebView.settings.javaScriptEnabled = true
        printWebView.setInitialScale(100)
        // The print HTML is built from the item's label, content and options, with an empty list
        // for the fourth argument.
        printWebView.loadDataWithBaseURL(null, HtmlUtil.getPrintHtml(this, data.label, data.content, data.options, arrayListOf(), null, null), "text/html;charset=UTF-8", "utf-8", null)
        printWebView.webViewClient = PageFinishedClient(printWebView, this, data)
    }

    private fun relayoutHtml(dialog: PrinterWithCallbackDialog) {
        // The steps are chained through callbacks: clearBodyStyle, then setCompose, then
        // showHeight. Each script runs only after the previous one finished, so the measurement
        // sees the new layout. Compose 0 means horizontal and 1 means vertical.
        printWebView.evaluateJavascript("javascript: clearBodyStyle()") {
            if (mIsHorPrint) {
                setWebCompose(0, dialog)
            } else {
                setWebCompose(1, dialog)
            }
        }
    }

    /**
     * This overload re-measures for the dialog after the layout changes.
     */
    private fun setWebCompose(webCompose: Int, dialog: PrinterWithCallbackDialog) {
        val callFun = "javascript:setCompose('$webCompose')"
        Log.e("xxx", callFun)
        printWebView.evaluateJavascript(callFun) {
            showHeight(dialog)
        }
    }

    /**
     * This overload is used in setupPrint before the dialog exists, so its result goes to
     * SetWebComposeCallback instead.
     */
    private fun setWebCompose(webCompose: Int) {
        val callFun = "javascript:setCompose('$webCompose')"
        Log.e("xxx", callFun)
        printWebView.evaluateJavascript(callFun, SetWebComposeCallback)
    }

    private fun showHeight(dialog: PrinterWithCallbackDialog) {
        // Horizontal output is rotated before printing, so its length is the content width;
        // vertical output uses the height.
        val callFun = if (mIsHorPrint) "javascript:getContentWidth()" else "javascript:getContentHeight()"
        printWebView.evaluateJavascript(callFun, ShowHeightCallback(dialog))
    }

    private fun print(concentration: Int, count: Int) {
        // The name comes from the current milliseconds under PathUtil.images(). The snapshot is
        // written synchronously before the path reaches PrinterService.printIt.
        val filePath = PathUtil.images() + File.separator + System.currentTimeMillis() + ".jpg"
        getFullWebViewSnapshot(filePath, printWebView)
        PrinterService.printIt(this, concentration, count, arrayOf(filePath))
    }

    private fun getFullWebViewSnapshot(path: String, webView: WebView) {
        // Measuring UNSPECIFIED on both axes lets the WebView report its full content size. The
        // layout call then gives it those bounds, so draw covers the whole document.
        webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED))
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()
        val contentPortion: Bitmap
        // One side is fixed at 384 and the other follows the content. Drawing starts at the
        // origin, so content beyond 384 on the fixed side is cut off.
        if (mIsHorPrint) {
            contentPortion = Bitmap.createBitmap(webView.measuredWidth, 384, Bitmap.Config.ARGB_8888)
        } else {
            contentPortion = Bitmap.createBitmap(384, webView.measuredHeight, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(contentPortion)
        val paint = Paint()
        paint.isAntiAlias = false
        val top = if (mIsHorPrint) 384 + 0f else webView.measuredHeight + 0f
        canvas.drawBitmap(contentPortion, 0f, top, paint)
        webView.draw(canvas)
        webView.capturePicture()
        // Rotation turns the horizontal bitmap into the same shape as the vertical one. For
        // example, a measured width of 1000 gives a 1000x384 bitmap, which becomes 384x1000 before
        // saving.
        if (mIsHorPrint) {
            contentPortion?.let {
                val bitmap = rotaingImageView(90f, contentPortion)
                ImageUtils.saveToJPEGFile(path, false, bitmap)
            }
        } else {
            ImageUtils.saveToJPEGFile(path, false, contentPortion)
        }
    }

    /**
     * 旋转Bitmap
     * @param angle
     * @param bitmap
     * @return Bitmap
     */
    private fun rotaingImageView(angle: Float, bitmap: Bitmap): Bitmap {
        //旋转图片 动作
        val matrix = Matrix()
        // createBitmap with this matrix returns a rotated copy, filtered because the last argument
        // is true.
        matrix.postRotate(angle)
        // 创建新的图片
        val resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The source is recycled whenever a new bitmap was returned, so callers must not touch the
        // input bitmap after this call.
        if (resizeBitmap != bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return resizeBitmap
    }

    internal fun initWebCompose() {
        // Sets compose 0, the value setWebCompose uses for horizontal, and passes the result to
        // InitWebComposeCallback.
        printWebView.evaluateJavascript("javascript:setCompose('0')", InitWebComposeCallback)
    }

    internal fun showStem() {
        printWebView.evaluateJavascript("javascript:showStem()", ShowStemCallback)
    }

    internal fun hideOther() {
        printWebView.evaluateJavascript("javascript:hideOther()", HideOtherCallback)
    }

    internal fun showEmptyLayout() {
        // Hides the list with INVISIBLE and shows the empty state; unlike showLimitLayout, the
        // retry button stays invisible but keeps its space.
        layout_empty.visibility = View.VISIBLE
        refreshLayout.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_empty_result)
        tv_retry.visibility = View.INVISIBLE
        tv_empty.text = resources.getString(R.string.encylopedia_empty)
    }

    internal fun showLimitLayout() {
        layout_empty.visibility = View.VISIBLE
        refreshLayout.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_upper_limit)
        // GONE removes the retry button from the layout, so the limit message shows without it.
        tv_retry.visibility = View.GONE
        tv_empty.text = resources.getString(R.string.request_limit)
    }

    private fun showNoNetworkLayout() {
        // Runs after a 10 ms delay and reaches views through ?. calls. It leaves refreshLayout as
        // it is and shows tv_reconnect, which opens the system settings.
        Handler().postDelayed({
            layout_empty?.visibility = View.VISIBLE
            iv_search?.setImageResource(R.mipmap.network_error)
            tv_retry?.visibility = View.GONE
            tv_reconnect?.visibility = View.VISIBLE
            tv_retry?.text = resources.getString(R.string.retry_search)
            tv_empty?.text = resources.getString(R.string.the_network_request_fails)
        }, 10)
    }

    /**
     * 申请运行时权限
     */
    internal fun requestRuntimePermission(permissions: Array<String>, permissionListener: PermissionListener?) {
        mPermissionListener = permissionListener
        val permissionList = ArrayList<String>()
        // Only permissions not yet granted are collected. If none remain, onGranted is called
        // right away, synchronously.
        for (permission in permissions) {
            val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            } else {
                permissionList.add(permission)
            }
        }
        if (!permissionList.isEmpty()) {
            // 838 is the request code that the matching branch in onRequestPermissionsResult
            // checks.
            ActivityCompat.requestPermissions(this, permissionList.toTypedArray(), 838)
        } else {
            mPermissionListener?.onGranted()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            838 -> {
                val deniedPems = ArrayList<String>()
                // permissions and grantResults are index-aligned. Any entry not granted is
                // collected, and a single denial sends the whole list to onDenied.
                grantResults.forEachIndexed { index, grantResult ->
                    val permission = permissions[index]
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPems.add(permission)
                    }
                }
                if (deniedPems.isEmpty()) {
                    mPermissionListener?.onGranted()
                } else {
                    mPermissionListener?.onDenied(deniedPems)
                }
            }
        }
    }

}
