/*
 * Shows a lazily loaded, filterable list of encyclopedia records for one subject and prints a
 * single record. Loading goes through getEncyclopediaRecordList, which builds a query map and
 * hands it to EncyclopediaRecordListLoader; filter, change and network events arriving on RxBus
 * reload the list, reusing the last filter kept in mEvent. When an item's print action is tapped,
 * the record's HTML is loaded into a WebView and laid out with JavaScript. The print dialog is
 * then opened and fed the content size. Printing snapshots the WebView into a JPEG that
 * PrinterService receives by path. The helpers that show an empty state set the retry button's
 * text, and its click handler chooses what to do by reading that text back.
 */
package com.landarix.mprinter.ui.management.question

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.dialog.PrinterWithCallbackDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.LazyLoadFragment
import com.landarix.mprinter.ui.encyclopedia.EncyclopediaActivity
import com.landarix.mprinter.ui.encyclopedia.model.EncyclopediaRecordFilterEvent
import com.landarix.mprinter.ui.encyclopedia.model.NetworkStatusEvent
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.ui.encyclopedia.model.ReSearchFilterEvent
import com.landarix.mprinter.ui.encyclopedia.result.SubjectDetailActivity
import com.landarix.mprinter.ui.encyclopedia.result.SubjectSameTypeResultActivity
import com.landarix.mprinter.ui.management.adpter.EncyclopediaRecordAdapter
import com.landarix.mprinter.utils.HtmlUtil
import com.landarix.mprinter.utils.ImageUtils
import com.landarix.mprinter.utils.PathUtil
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.qyapi.PrinterService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class EncyclopediaRecordFragment : LazyLoadFragment() {

    /**
     * Passed straight to the package-level actionCollectionExam, which takes an
     * EncyclopediaRecordAdapter, so it must be one.
     */
    internal val mAdapter by lazy { EncyclopediaRecordAdapterProvider() }
    /**
     * Read from the arguments in loadData and before unfiltered reloads; stays empty until then.
     */
    private var mSubjectId = ""
    private var mTitle = ""
    /**
     * Last filter received; reused whenever a record change or network recovery forces a reload.
     */
    private var mEvent: EncyclopediaRecordFilterEvent? = null
    /**
     * True only when the stored print direction equals PRINT_DIRECTION_HORIZONTAL; it picks the
     * layout code, the measured dimension and the snapshot rotation.
     */
    internal var mIsHorPrint = false
    /**
     * Cleared outside this file when a load fails; the NetworkStatusEvent handler sets it back to
     * true and triggers the single recovery reload.
     */
    internal var mNetworkAvailable = true

    companion object {
        private const val SUBJECT_ID: String = "SUBJECT_ID"

        /**
         * The subject id travels in the arguments bundle under SUBJECT_ID, while the title is set
         * only on this instance's field.
         */
        fun getInstance(title: String, subjectId: String): EncyclopediaRecordFragment {
            val fragment = EncyclopediaRecordFragment()
            val bundle = Bundle()
            bundle.putString("SUBJECT_ID", subjectId)
            fragment.arguments = bundle
            fragment.mTitle = title
            return fragment
        }
    }

    override fun provideContentViewId() = R.layout.fragment_record_encyclopedia

    override fun initView(rootView: View?) {
        val layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.recyclerView)?.also { rv ->
            rv.adapter = mAdapter
            rv.layoutManager = layoutManager
            rv.itemAnimator = DefaultItemAnimator()
        }
        mAdapter.openLoadAnimation(2)
    }

    override fun initData() {
        getSpPrintDirection()
    }

    private fun getSpPrintDirection() {
        // Read again before every print, so a direction changed in settings applies to the next
        // print without rebuilding the fragment.
        val direction = SPUtils.getInstance().getString("SP_PRINT_DIRECTION")
        if (direction != null || direction != "") {
            mIsHorPrint = direction == "PRINT_DIRECTION_HORIZONTAL"
        }
    }

    override fun initListener() {
        mAdapter.onItemChildClickListener =
            BaseQuickAdapter.OnItemChildClickListener { _, itemView, position ->
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showLong(resources.getString(R.string.network_error))
                    return@OnItemChildClickListener
                }
                val record = mAdapter.getItem(position) as Record
                when (itemView.id) {
                    R.id.tv_action_favorites -> {
                        actionCollectionExam(mAdapter, position)
                    }
                    R.id.tv_action_print -> {
                        // isPrintAble is not defined in this file; when it is false the tap is
                        // ignored.
                        if (!isPrintAble)
                            return@OnItemChildClickListener
                        getSpPrintDirection()
                        // Resets the page to layout 0 and shows the stem before the new HTML
                        // loads; the dialog itself opens only after onPageFinished.
                        initWebCompose()
                        showStem()
                        initWebView(mAdapter.getItem(position) as Record)
                        "ac_filterResult_print".sendEventToMob()
                    }
                    R.id.tv_action_result -> {
                        SubjectDetailActivity.start(
                            mActivity,
                            record.subjectId,
                            record.id,
                            true
                        )
                    }
                    R.id.tv_action_same -> {
                        SubjectSameTypeResultActivity.start(
                            mActivity,
                            record.subjectId,
                            record.questionId
                        )
                    }
                }
            }
        mAdapter.setActionCollectionListener(object :
            EncyclopediaRecordAdapter.ActionCollectionListener {
            override fun actionCollection(position: Int) {
                actionCollectionExam(mAdapter, position)
            }
        })
        RxBus.getInstance()
            .toObservable(this, EncyclopediaRecordFilterEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(Consumer<EncyclopediaRecordFilterEvent> {
                handleFilterCondition(it)
            })
            .subscribe()
        RxBus.getInstance()
            .toObservable(this, NotifyRecordChangeEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { //数据变化
                if (!it.isPictureRecord) {
                    if (mEvent != null) {
                        handleFilterCondition(mEvent!!)
                    } else {
                        mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
                        getEncyclopediaRecordList("", "", mSubjectId, "", false)
                    }
                }
            }
            .subscribe()
        RxBus.getInstance()
            .toObservable(this, NetworkStatusEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (isAdded) {
                    if (!mNetworkAvailable) { //加载失败以后
                        mNetworkAvailable = true
                        //说明从无网到有网
                        if (mAdapter.data.size == 0) {
                            if (mEvent != null) {
                                handleFilterCondition(mEvent!!)
                            } else {
                                mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
                                getEncyclopediaRecordList("", "", mSubjectId, "", false)
                            }
                        }
                    }
                }
            }
            .subscribe()

        view!!.findViewById<TextView>(R.id.tv_reconnect).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        view!!.findViewById<TextView>(R.id.tv_retry).setOnClickListener {
            val text = view!!.findViewById<TextView>(R.id.tv_retry).text.toString()
            // The button's text was set by one of the show*Layout helpers, so it encodes the
            // state: retry_search re-posts the search and begin_search_result opens the
            // encyclopedia screen.
            when {
                text == resources.getString(R.string.retry_search) -> {
                    RxBus.getInstance().post(ReSearchFilterEvent(false))
                }
                text == resources.getString(R.string.begin_search_result) -> {
                    context?.also {
                        EncyclopediaActivity.start(it)
                        "ac_main_encyclopedia".sendEventToMob()
                    }
                }
            }
        }
    }

    override fun loadData() {
        mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
        // Lazy loading can call this again; the size check limits the unfiltered fetch to when the
        // list is still empty.
        if (mAdapter.data.size == 0) {
            getEncyclopediaRecordList("", "", mSubjectId, "", false)
        }
    }

    /**
     * The first list entry is always the time filter and the rest are value filters. Example: time
     * selectedPosition 2 gives case 1, the last seven days; value entries "3" and "5" build "3,5,"
     * and then "3,5".
     */
    private fun handleFilterCondition(it: EncyclopediaRecordFilterEvent) = launchOnIO {
        val subIdSb = StringBuilder()
        var printTime = ""
        mEvent = it
        it.encyclopediaList.forEachIndexed { index, item ->
            if (index == 0) {
                val timePosition = item.selectedPosition
                // selectedPosition counts from 1, so it is shifted to index the sub-items; the
                // time cases are likewise position 1 for no limit, 2 for a week, 3 for a month,
                // and any later one for a custom range.
                val selected = item.getSubItem(item.selectedPosition - 1)
                when (timePosition - 1) {
                    0 -> printTime = ""
                    1 -> printTime = getDateRange(Calendar.DATE, -7)
                    2 -> printTime = getDateRange(Calendar.MONTH, -1)
                    else -> {
                        // A custom range name is expected to hold "start~end" and becomes
                        // "start,end", the same comma form getDateRange returns.
                        val namesArr = selected.propertyValueName.split("~")
                        printTime = namesArr[0] + "," + namesArr[1]
                    }
                }
            } else {
                subIdSb.append(item.selectedValues)
                subIdSb.append(",")
            }
        }
        var subId = subIdSb.toString()
        // Trims the trailing comma; an empty result stays empty because its length is not above 1.
        if (subId.length > 1) {
            subId = subId.substring(0, subId.length - 1)
        }
        getEncyclopediaRecordList(
            "",
            printTime,
            mSubjectId,
            subId, true
        )
    }

    private fun actionCollectionExam(mAdapter: EncyclopediaRecordAdapter, position: Int) {
        val activity = mActivity
        if (NetworkUtils.isConnected()) {
            ProgressUtils.show(activity)
            launchOnIO {
                // Fully qualified so that the package-level function is called; an unqualified
                // name would resolve to this member and recurse.
                com.landarix.mprinter.ui.management.question.actionCollectionExam(this@EncyclopediaRecordFragment, mAdapter, position)
            }
        } else {
            ToastUtils.showLong(R.string.network_error)
        }
    }

    /**
     * printState is passed as empty by every caller here; isResearch is true only for
     * filter-driven loads.
     */
    private fun getEncyclopediaRecordList(
        printState: String, timeRange: String, subjectId: String,
        valuesStr: String, isResearch: Boolean
    ) {
        val map = HashMap<String, String>()
        map["ipt"] = printState
        map["tr"] = timeRange
        map["sjid"] = subjectId
        map["valuesStr"] = valuesStr
        launchOnIO { EncyclopediaRecordListLoader(this@EncyclopediaRecordFragment, map, isResearch).load() }
    }

    /**
     * Returns "past,today" as yyyy-MM-dd strings, e.g. DATE with -7 gives the day a week ago and
     * today joined by a comma. Locale.ENGLISH keeps the digits Latin whatever the device locale.
     */
    private fun getDateRange(field: Int, number: Int): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val instance = Calendar.getInstance()
        instance.time = Date()
        instance.add(field, number)
        val before = format.format(instance.time)
        instance.time = Date()
        val later = format.format(instance.time)
        return "$before,$later"
    }


    /**
     * Empty search result: the retry button is shown with retry_search text, so tapping it
     * re-posts the search.
     */
    internal fun showNoRelativeResultLayout() {
        view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_search)
            .setImageResource(R.mipmap.bg_empty_result)
        val retry = view!!.findViewById<TextView>(R.id.tv_empty)
        retry.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_retry).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_reconnect).visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.tv_retry).text =
            resources.getString(R.string.retry_search)
        view!!.findViewById<TextView>(R.id.tv_empty).text =
            resources.getString(R.string.no_related_result)
    }

    /**
     * The retry button is hidden but its text is still set to retry_search; reconnect opens system
     * settings.
     */
    internal fun showNoNetworkLayout() {
        view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_search)
            .setImageResource(R.mipmap.network_error)
        view!!.findViewById<TextView>(R.id.tv_retry).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tv_reconnect).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_retry).text =
            resources.getString(R.string.retry_search)
        view!!.findViewById<TextView>(R.id.tv_empty).text =
            resources.getString(R.string.the_network_request_fails)
    }

    /**
     * No records at all: the retry button becomes an entry point to the encyclopedia search
     * screen.
     */
    internal fun showEmptyRecordLayout() {
        view!!.findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.iv_search)
            .setImageResource(R.mipmap.bg_empty_result)
        view!!.findViewById<TextView>(R.id.tv_retry).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.tv_reconnect).visibility = View.INVISIBLE
        view!!.findViewById<TextView>(R.id.tv_empty).text =
            resources.getString(R.string.empty_record)
        view!!.findViewById<TextView>(R.id.tv_retry).text =
            resources.getString(R.string.begin_search_result)
    }

    /*----------------html & print -----------*/
    internal fun setupPrint() {
        // Lays the page out in the print direction before the dialog opens. showHeight runs after
        // show() so the dialog gets the current content length.
        getActivity()?.also { activity ->
            setWebCompose(if (mIsHorPrint) 0 else 1)
            // The dialog receives this fragment and a listener bound to both, through which it
            // calls back into relayoutHtml and print.
            val dialog = EncyclopediaRecordFragmentPrintDialog(activity, activity, 0, 0f, mIsHorPrint, this)
            dialog.setOnValueChangeListener(EncyclopediaRecordFragmentPrintListener(dialog, this))
            dialog.setContentEnable(false)
            dialog.show()
            showHeight(dialog)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(data: Record) {
        val activity = getActivity() ?: return
        // Looked up through the activity, while the other WebView helpers use the fragment's view
        // for the same id.
        activity.findViewById<WebView>(R.id.printWebView).run {
            settings.javaScriptEnabled = true
            setInitialScale(100)
            loadDataWithBaseURL(
                null,
                HtmlUtil.getPrintHtml(
                    activity,
                    data.label,
                    data.content,
                    data.options,
                    arrayListOf(),
                    null, null
                ),
                "text/html;charset=UTF-8", "utf-8", null
            )
            // Only after the page has finished loading are the other parts hidden and the dialog
            // opened, so the JavaScript calls act on the new HTML.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    hideOther()
                    setupPrint()
                }
            }
        }
    }

    /**
     * Chains clearBodyStyle, then setCompose, then showHeight through the evaluateJavascript
     * callbacks, so the dialog is told the size only after the page has been re-laid out.
     */
    internal fun relayoutHtml(dialog: PrinterWithCallbackDialog) {
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript("javascript: clearBodyStyle()") {
                if (mIsHorPrint) {
                    setWebCompose(0, dialog)
                } else {
                    setWebCompose(1, dialog)
                }
            }
    }


    /**
     * Layout code 0 is used for horizontal and 1 for vertical printing, per setupPrint and
     * relayoutHtml.
     */
    private fun setWebCompose(compose: Int, dialog: PrinterWithCallbackDialog) {
        val setCompose = "javascript:setCompose('$compose')"
        Log.e("xxx", setCompose)
        view!!.findViewById<WebView>(R.id.printWebView).evaluateJavascript(setCompose) {
            showHeight(dialog)
        }
    }

    /**
     * Same call without reporting the size afterwards; setupPrint measures separately after
     * showing the dialog.
     */
    private fun setWebCompose(compose: Int) {
        val setCompose = "javascript:setCompose('$compose')"
        Log.e("xxx", setCompose)
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript(setCompose) { }
    }


    private fun showHeight(dialog: PrinterWithCallbackDialog) {
        // Horizontal prints grow along the width, so the width is reported; vertical prints report
        // the height.
        val jsFun = if (mIsHorPrint) "javascript:getContentWidth()" else "javascript:getContentHeight()"
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript(jsFun, EncyclopediaRecordFragmentShowHeightCallback(dialog))
    }

    /**
     * The file name uses the current millisecond time, so each print writes a new image; the
     * snapshot is written before printIt is handed the single path.
     */
    internal fun print(concentration: Int, count: Int) {
        getActivity()?.also { activity ->
            val path = PathUtil.images() + File.separator + System.currentTimeMillis() + ".jpg"

            val webView=activity.findViewById<WebView>(R.id.printWebView)
            getFullWebViewSnapshot(path,webView)

            PrinterService.printIt(activity, concentration, count, arrayOf(path))
        }
    }

    /**
     * Measuring with UNSPECIFIED specs and laying out at the measured size makes the view take its
     * full content size rather than the visible area.
     */
    private fun getFullWebViewSnapshot(path:String, webView:WebView) {
        webView.measure(View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED))

        webView.layout(0, 0,
            webView.measuredWidth,
            webView.measuredHeight)

        webView.isDrawingCacheEnabled = true
        webView.buildDrawingCache()


        // One side is fixed at 384 pixels and the other follows the content. Horizontal content
        // 1000 wide yields a 1000x384 bitmap, which the rotation below turns into 384x1000.
        val width = if (mIsHorPrint) webView.measuredWidth else 384
        val height = if (mIsHorPrint) 384 else webView.measuredHeight


        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            isAntiAlias = false
        }
        canvas.drawBitmap(bitmap, 0f, height.toFloat() + 0, paint)
        webView.draw(canvas)
        webView.capturePicture()
        if (mIsHorPrint) {
            // Rotating by 90 degrees swaps the sides, so the fixed 384 side ends up as the image
            // width in both directions.
            ImageUtils.saveToJPEGFile(path, false, rotaingImageView(90f, bitmap))
        } else {
            ImageUtils.saveToJPEGFile(path, false, bitmap)
        }
    }

    /**
     * Recycles the source once a new bitmap exists, so callers must use only the returned bitmap
     * afterwards.
     */
    private fun rotaingImageView(angle: Float, bitmap: Bitmap): Bitmap { //旋转图片动作
        val matrix: Matrix = Matrix()
        matrix.postRotate(angle)
        val resizedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width,
            bitmap.height, matrix, true
        )
        // createBitmap can hand back the source itself; the check keeps the returned bitmap from
        // being recycled.
        if (resizedBitmap != bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return resizedBitmap
    }

    /**
     * Always requests layout 0, whatever the print direction; setupPrint later applies the
     * direction-specific code.
     */
    private fun initWebCompose() {
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript("javascript:setCompose('0')") { }
    }

    /**
     * Runs the page's showStem script before the record HTML is reloaded for printing.
     */
    private fun showStem() {
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript("javascript:showStem()") { }
    }

    /**
     * Called from onPageFinished just before the print dialog opens.
     */
    internal fun hideOther() {
        view!!.findViewById<WebView>(R.id.printWebView)
            .evaluateJavascript("javascript:hideOther()") { }
    }

}
