/*
 * Lists questions of the same type as one question, fetched for the subject and question ids in
 * the starting intent, and lets the user favorite an item, open its answer or print it.
 * getSameTypeInfoList checks connectivity, requests off the main thread and switches to Main to
 * fill the adapter or show an empty, limit or offline layout. Printing chains asynchronous WebView
 * calls: the item's HTML loads, initPage runs, then the printer dialog opens and the page is laid
 * out so the dialog shows a print length. Confirming saves a WebView snapshot as JPEG for
 * PrinterService; SP_PRINT_DIRECTION and mIsHorPrint share the direction.
 */
package com.landarix.mprinter.ui.encyclopedia.result

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.SubjectInfoBean
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.result.SubjectSameTypeResultAdapter
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.mprinter.widget.FavoriteButton
import com.landarix.qyapi.PrinterService

import java.io.File

import kotlinx.android.synthetic.main.activity_subject_same_type_result.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubjectSameTypeResultActivity : BaseActivity() {
    private var mSubjectId: String? = null
    private var mQuestionId: String? = null
    /**
     * True for horizontal print layout. It is reread from preferences before each print, changed
     * by the dialog's compose switch, and picks the snapshot's size and rotation.
     */
    private var mIsHorPrint=false
    /**
     * Set false when a load finds no connection. The receiver reloads only on a false-to-true
     * change, so repeated connectivity broadcasts do not start repeated loads.
     */
    private var isNetworkAvailable = true
    var loadingMore = false

    private var mNetBroadcastReceiver: BroadcastReceiver? = null


    /**
     * Created on first use with an empty list; initView attaches it, and each load replaces or
     * appends its data.
     */
    private val mAdapter: SubjectSameTypeResultAdapter by lazy {
        SubjectSameTypeResultAdapter(arrayListOf())
    }


    companion object {

        /**
         * The ids travel as the "subjectId" and "questionId" extras that initView reads back; a
         * missing extra becomes an empty string in the request map.
         */
        fun start(context: Context, subjectId: String, questionId: String) {
            context.startActivity(Intent(context, SubjectSameTypeResultActivity::class.java).apply {
                putExtra("subjectId", subjectId)
                putExtra("questionId", questionId)
            })
        }
    }

    private val REGISTER_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView creates the WebView, so the print WebView can draw its
        // whole document, not just the visible part, when getFullWebViewSnapshot draws it to a
        // canvas.
        if (Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw()
        }


        setContentView(R.layout.activity_subject_same_type_result)
        StatusBarUtils.immersiveStatusBar(this, null, 0F)
        // initView must read the intent ids and attach the adapter before initData starts the
        // first load.
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        tv_title.text = "同类题"
        mSubjectId = intent.getStringExtra("subjectId")
        mQuestionId = intent.getStringExtra("questionId")
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = DefaultItemAnimator()
        mAdapter.openLoadAnimation(BaseQuickAdapter.SCALEIN)
    }

    private fun initData() {
        getSpPrintDirection()
        registerNetworkReceiver()
        getSameTypeInfoList(false)
    }

    /**
     * Any stored value other than the horizontal one leaves mIsHorPrint false, which means
     * vertical.
     */
    private fun getSpPrintDirection() {
        val spPrintDirection = SPUtils.getInstance().getString("SP_PRINT_DIRECTION")

        if (spPrintDirection != null || spPrintDirection != "") {
            mIsHorPrint = when (spPrintDirection) {

                "PRINT_DIRECTION_HORIZONTAL" -> true

                "PRINT_DIRECTION_VERTICAL" -> false

                else -> false
            }
        }
    }

    private fun initListener() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_reconnect.setOnClickListener {
            startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
        }


        // The clicked child view picks the action; the item comes from the adapter at the tapped
        // position.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val subjectInfo = adapter.getItem(position) as SubjectInfoBean.Data
            when (view.id) {

                R.id.tv_action_print -> {
                    if (!isPrintAble()) {
                        return@setOnItemChildClickListener
                    }
                    // The direction is reread so one saved by an earlier dialog is used; the next
                    // calls start the WebView chain that ends in setupPrint once the page has
                    // loaded.
                    getSpPrintDirection()
                    initWebCompose()
                    showStem()
                    initWebView(subjectInfo)

                }

                R.id.tv_action_result -> {
                    if (!NetworkUtils.isConnected()) {
                        ToastUtils.showLong(resources.getString(R.string.network_error))
                        return@setOnItemChildClickListener
                    }
                    // Opens the detail with the activity's subject id and the tapped item's
                    // question id, and only when connected.
                    SubjectDetailActivity.start(this, mSubjectId ?: "", subjectInfo.questionId, false)
                }

                R.id.favoriteLayout -> {
                    actionCollectionExam(mAdapter, position, view)
                }
            }
        }


        // The adapter's own favorite callback goes to the same request as the favoriteLayout child
        // click.
        mAdapter.setActionCollectionListener(object : SubjectSameTypeResultAdapter.ActionCollectionListener {
            override fun actionCollection(position: Int, view: View) {
                actionCollectionExam(mAdapter, position, view)
            }
        })

        // Retry closes the screen instead of reloading.
        tv_retry.setOnClickListener {
            finish()
        }
    }

    private fun registerNetworkReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(REGISTER_CONNECTIVITY)
        // On a connectivity broadcast, reloads only if the network is back after a load failed for
        // lack of it and the list is still empty, so a filled list is kept.
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == REGISTER_CONNECTIVITY) {
                    if (NetworkUtils.isConnected()) {
                        if (!isNetworkAvailable) {
                            isNetworkAvailable = true
                            if (mAdapter.data.size == 0) {
                                getSameTypeInfoList(false)
                            }
                        }
                    }
                }
            }
        }
        registerReceiver(mNetBroadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered once and cleared, so a repeated call does nothing.
        if (mNetBroadcastReceiver != null) {
            unregisterReceiver(mNetBroadcastReceiver)
            mNetBroadcastReceiver = null
        }
    }


    /**
     * Without a connection no request is made: an empty list gets the offline layout, a filled one
     * just a toast. Otherwise the ids go out as "sjid" and "qid", and every outcome, including a
     * thrown exception, dismisses the progress dialog on Main. With isMoreData false the data is
     * replaced, or zero items hide the container and show the empty layout; with it true items are
     * appended after the current end, e.g. 10 existing plus 5 new refreshes positions 10 to 14.
     */
    @SuppressLint("SetTextI18n")
    private fun getSameTypeInfoList(isMoreData: Boolean) {
        if (!NetworkUtils.isConnected()) {
            isNetworkAvailable = false
            if (mAdapter.data.size == 0) {
                showNoNetworkLayout()
            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
            return
        }
        ProgressUtils.show(this@SubjectSameTypeResultActivity)
        val map = hashMapOf<String, String>().apply {
            put("sjid", mSubjectId ?: "")
            put("qid", mQuestionId ?: "")
        }
        launchOnIO {
            try {
                val requestSubjectListInfo = ApiClient.apiService.getSameTypeExamList(map).await()
                if (requestSubjectListInfo.status == Result.SUCCESS) {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        // The title count is the size of this response's list.
                        tv_title.text = "获得约${requestSubjectListInfo.dataList.size}同类题"
                        recyclerView.visibility = View.VISIBLE
                        if (!isMoreData) {
                            if (requestSubjectListInfo.dataList.size == 0) {
                                container.visibility = View.INVISIBLE
                                showEmptyLayout()
                            } else {
                                container.visibility = View.VISIBLE
                                layout_empty.visibility = View.INVISIBLE
                                mAdapter.setNewData(requestSubjectListInfo.dataList)
                                mAdapter.notifyDataSetChanged()
                            }
                        } else {
                            loadingMore = false
                            val index = mAdapter.data.size
                            mAdapter.addData(requestSubjectListInfo.dataList)
                            val itemCount = requestSubjectListInfo.dataList.size
                            mAdapter.notifyItemRangeChanged(index, itemCount)
                        }
                    }
                } else if (requestSubjectListInfo.status == Result.REQUEST_LIMIT) {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        showLimitLayout()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        ToastUtils.showLong(R.string.network_error)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showLong(R.string.network_error)
                }
            }
        }
    }

    /**
     * view is the item view holding both the favorite button and its label. On success a
     * NotifyRecordChangeEvent is posted; returned true checks the button and shows the cancel
     * label, false unchecks it, and null data leaves the view as it was. A missing item throws
     * inside the try and ends in the network-error toast.
     */
    private fun actionCollectionExam(adapter: SubjectSameTypeResultAdapter, position: Int, view: View) {
        ProgressUtils.show(this@SubjectSameTypeResultActivity)
        launchOnIO {
            try {
                val subjectInfo = adapter.getItem(position)
                val bean = ApiClient.apiService.actionCollectionExam(subjectInfo!!.questionId).await()
                if (bean.status == Result.SUCCESS) {
                    withContext(Dispatchers.Main) {
                        RxBus.getInstance().post(NotifyRecordChangeEvent(false))
                        ProgressUtils.dismiss()
                        bean.data?.let {
                            val favoriteView: FavoriteButton = view.findViewById(R.id.view_favorite)
                            val favorite: TextView = view.findViewById(R.id.tv_action_favorites)
                            if (it) {
                                favoriteView.isChecked = true
                                favorite.text = resources.getString(R.string.cancel_collection)
                            } else {
                                favoriteView.isChecked = false
                                favorite.text = resources.getString(R.string.collected)
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        ToastUtils.showLong(bean.msg)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showLong(R.string.network_error)
                }
            }
        }
    }


    /**
     * JavaScript is enabled because the page is driven only through evaluateJavascript. Each
     * finished load runs initPage, and its callback hides the other parts and opens the print
     * dialog, so every print tap that loads a page opens a new dialog.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(it: SubjectInfoBean.Data) {
        printWebView.settings.javaScriptEnabled = true
        printWebView.setInitialScale(100)
        // The page is built from the item's label, content and options, with an empty list and
        // empty strings for the remaining parts.
        val data = HtmlUtil.getPrintHtml(this, it.label, it.content, it.options, arrayListOf(), "", "")
        printWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
        printWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                printWebView.evaluateJavascript("javascript:initPage()") {
                    hideOther()
                    setupPrint()
                }
            }
        }
    }

    private fun showStem() {
        printWebView.evaluateJavascript("javascript:showStem()") { }
    }

    private fun hideOther() {
        printWebView.evaluateJavascript("javascript:hideOther()") { }
    }

    private fun setupPrint() {
        // The dialog starts with the stored direction; confirming prints with the dialog's chosen
        // concentration and count and then sends an event.
        val dialog = object : PrinterWithCallbackDialog(this, 0, 0F, mIsHorPrint) {
            override fun onConfirm() {
                print(getConcentration(), getCount())
                "ac_filterResult_printComplete".sendEventToMob()
            }
        }

        dialog.setOnValueChangeListener(object : PrinterWithCallbackDialog.OnValueChangeListener {
            override fun onStemCheckChange(stem: Boolean) {

            }

            override fun onAnalysisCheckChange(analysis: Boolean) {

            }

            override fun onCommentCheckChange(comment: Boolean) {

            }

            // A direction change is saved so later prints start with it, then the page is laid out
            // again and its length measured anew.
            override fun onComposeChange(isHor: Boolean) {
                mIsHorPrint = isHor
                if (mIsHorPrint) {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_HORIZONTAL")
                } else {
                    SPUtils.getInstance().put("SP_PRINT_DIRECTION", "PRINT_DIRECTION_VERTICAL")
                }
                relayoutHtml(dialog)
            }
        })
        dialog.setContentEnable(false)
        dialog.show()
        // This runs after show() because showHeight, which runs once the page is laid out in the
        // print direction, only updates a dialog that is showing.
        setWebCompose(if (mIsHorPrint) 0 else 1, dialog)
    }

    /**
     * clearBodyStyle runs first so setCompose starts from a cleared body; the code passed is 0 for
     * horizontal and 1 for vertical, as in setupPrint.
     */
    private fun relayoutHtml(dialog: PrinterWithCallbackDialog) {
        printWebView.evaluateJavascript("javascript: clearBodyStyle()") {
            if (mIsHorPrint) {
                setWebCompose(0, dialog)
            } else {
                setWebCompose(1, dialog)
            }
        }
    }

    /**
     * showHeight runs in the callback, so it measures only after setCompose has been applied.
     */
    private fun setWebCompose(compose: Int, dialog: PrinterWithCallbackDialog) {
        val javascript = "javascript:setCompose('$compose')"
        Log.e("xxx", javascript)
        printWebView.evaluateJavascript(javascript) {
            showHeight(dialog)
        }
    }

    /**
     * Horizontal measures the content width, vertical the content height, and either is scaled by
     * 0.12/1000, e.g. a width of 2500 gives a print length of 0.3. Nothing is set once the dialog
     * has closed; a result that is not an integer makes toInt throw.
     */
    private fun showHeight(dialog: PrinterWithCallbackDialog) {
        if (mIsHorPrint) {
            printWebView.evaluateJavascript("javascript:getContentWidth()") {
                if (dialog.isShowing) {
                    val width = it.toInt()
                    dialog.setPrintLength(width * 0.12F / 1000)
                }
            }
        } else {
            printWebView.evaluateJavascript("javascript:getContentHeight()") {
                if (dialog.isShowing) {
                    val height = it.toInt()
                    dialog.setPrintLength(height * 0.12F / 1000)
                }
            }
        }
    }

    private fun print(concentration: Int, count: Int) {
        // The file is named by the current time in milliseconds under PathUtil.images(); the
        // snapshot is saved before the path is handed to PrinterService.
        val path = "${PathUtil.images()}${File.separator}${System.currentTimeMillis()}.jpg"
        getFullWebViewSnapshot(path, printWebView)
        PrinterService.printIt(this, concentration, count, arrayOf(path))
    }

    private fun getFullWebViewSnapshot(path: String, webView: WebView) {
        // Measuring with UNSPECIFIED specs and laying out at that size lets the WebView take its
        // full content size rather than its on-screen size.
        webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED))
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()

        // One side is fixed at 384 pixels and the other follows the content: horizontal gives
        // measuredWidth by 384, vertical 384 by measuredHeight; the WebView then draws into this
        // bitmap.
        val width = when (mIsHorPrint) {
            true -> webView.measuredWidth
            false -> 384
        }

        val height = when (mIsHorPrint) {
            true -> 384
            false -> webView.measuredHeight
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val height2 = bitmap.height
        paint.isAntiAlias = false
        canvas.drawBitmap(bitmap, 0F, height2.toFloat(), paint)
        webView.draw(canvas)
        webView.capturePicture()

        // The horizontal image is turned 90 degrees, e.g. 1500 by 384 is saved as 384 by 1500, so
        // both directions come out 384 pixels wide.
        if (mIsHorPrint) {
            ImageUtils.saveToJPEGFile(path, false, rotaingImageView(90F, bitmap))
        } else {
            ImageUtils.saveToJPEGFile(path, false, bitmap)
        }


    }

    /**
     * Returns a filtered rotated copy and recycles the source when a new bitmap was created, so
     * callers must not use the passed bitmap afterwards.
     */
    private fun rotaingImageView(angle: Float, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        val resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (resizedBitmap != bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return resizedBitmap
    }

    private fun initWebCompose() {
        // Applies compose code 0, the same code setWebCompose uses for horizontal.
        printWebView.evaluateJavascript("javascript:setCompose('0')") { }
    }

    /**
     * INVISIBLE keeps the reconnect and retry views' space while hiding them, unlike the GONE used
     * by the other layouts.
     */
    internal fun showEmptyLayout() {
        layout_empty.visibility = View.VISIBLE
        tv_reconnect?.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_empty_result)
        tv_retry.visibility = View.INVISIBLE
        tv_empty.text = resources.getString(R.string.encylopedia_same_empty)
    }

    internal fun showLimitLayout() {
        layout_empty.visibility = View.VISIBLE
        tv_reconnect?.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.bg_upper_limit)
        // A request limit offers neither retry nor reconnect; only the limit image and message
        // show.
        tv_retry.visibility = View.GONE
        tv_empty.text = resources.getString(R.string.request_limit)
    }

    private fun showNoNetworkLayout() {
        // Runs 10 ms later on a Handler for the calling thread's looper; each view is
        // null-checked, so a missing view is skipped. Retry stays gone while its text is set, and
        // reconnect opens the system settings.
        Handler().postDelayed({
            layout_empty?.visibility = View.VISIBLE
            iv_search?.setImageResource(R.mipmap.network_error)
            tv_retry?.visibility = View.GONE
            tv_reconnect?.visibility = View.VISIBLE
            tv_retry?.text = resources.getString(R.string.retry_search)
            tv_empty?.text = resources.getString(R.string.the_network_request_fails)
        }, 10)
    }


}
