/*
 * Shows a filter screen of attribute groups, each group with selectable values. The caller opens
 * it through start, passing the current selections as JSON, and gets the edited list back as a
 * result. When the list arrives empty, the screen fetches one of two attribute lists from the API,
 * chosen by the type string. It then prepends a time group and computes each group's flattened
 * adapter position in handleData, and retries the fetch when connectivity returns.
 */
package com.landarix.mprinter.ui.management.question

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.management.adpter.AttributesFilterAdapter
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.StatusBarUtils
import kotlinx.android.synthetic.main.activity_exam_filter.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AttributesFilterActivity : BaseActivity() {

    /**
     * Registered in registerNetworkReceiver and unregistered in onDestroy; it is null only before
     * registration.
     */
    private var mNetBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Holds either the selections passed in by the caller or the list built by handleData; a
     * non-empty value here stops the network fetch.
     */
    private var mFilterAttributesList: ArrayList<FilterAttributes> = arrayListOf()
    /**
     * Set to false only when a fetch is skipped for lack of network, so the receiver refetches
     * only after such a failure.
     */
    private var isNetworkAvailable = true
    private var mSubjectId: String? = null
    /**
     * Chooses the title, the API call, the time group's label and the result code.
     */
    private var mCurrentIsExamType = true
    /**
     * The lazy adapter captures whatever list mFilterAttributesList holds on first access, so
     * initBundle must replace the list before initRecyclerView touches mAdapter.
     */
    private val mAdapter: AttributesFilterAdapter by lazy { AttributesFilterAdapter(mFilterAttributesList) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exam_filter)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        initView()
        initData()
        initListener()
    }


    private fun initView() {
        // Runs first so that the type flag and the list are set before the title and adapter use
        // them.
        initBundle()
        if (mCurrentIsExamType) {
            tv_title.text = resources.getString(R.string.title_activity_exam_filter)
        } else {
            tv_title.text = resources.getString(R.string.title_activity_encyclopedia_filter)
        }
        initRecyclerView()
    }

    private fun initData() {
        registerNetworkReceiver()
        // A non-empty list from the caller means its earlier selections are shown as they are,
        // without reloading.
        if (mFilterAttributesList.size == 0) {
            getAttributesList(mCurrentIsExamType)
        }
    }

    private fun initListener() {

        btn_ok.setOnClickListener {
            val intent = Intent()
            val bundle = Bundle()
            // Collapsing every group before serializing keeps mAdapter.data to group rows only,
            // with each group's values nested in it.
            collapseAll()
            bundle.putString(ATTRIBUTES_EXTRA, Gson().toJson(mAdapter.data))
            // The JSON sits in an inner Bundle stored under TAG, so the caller reads it from that
            // bundle with ATTRIBUTES_EXTRA.
            intent.putExtra(TAG, bundle)
            if (mCurrentIsExamType) {
                setResult(RESULT_EXAM_OK, intent)
            } else {
                setResult(RESULT_ENCYCLOPEDIA_OK, intent)

            }
            finish()
        }
        iv_back.setOnClickListener {
            finish()
        }
        tv_reconnect.setOnClickListener {
            // Opens system settings; the fetch itself is retried by the connectivity receiver once
            // the device reconnects.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun initBundle() {
        val bundle = intent?.extras?.getBundle("Bundle")
        if (bundle != null) {
            mSubjectId = bundle.getString(SUBJECT_ID)
            // The screen is the exam type only when the caller's type string equals this resource
            // string; any other value selects the encyclopedia variant.
            mCurrentIsExamType = bundle.getString(CURRENT_TYPE) == resources.getString(R.string.title_fragment_picture_record)
            // An empty JSON string gives an empty list, which later triggers a fetch in initData.
            mFilterAttributesList = if (bundle.getString(ATTRIBUTES_LIST)?.length != 0)
                Gson().fromJson<ArrayList<FilterAttributes>>(bundle.getString(ATTRIBUTES_LIST),
                        object : TypeToken<ArrayList<FilterAttributes>>() {}.type) else arrayListOf()
        }
    }

    private fun initRecyclerView() {
        val mLayoutManager = FlexboxLayoutManager(this)
        mLayoutManager.flexWrap = FlexWrap.WRAP//按正常方向换行
        mLayoutManager.flexDirection = FlexDirection.ROW//主轴为水平方向，起点在左端
        mLayoutManager.alignItems = AlignItems.CENTER//定义项目在副轴上如何对齐
        mLayoutManager.justifyContent = JustifyContent.FLEX_START//主轴上的对齐方式
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = mLayoutManager
        // Groups start expanded, which handleData's position arithmetic assumes.
        mAdapter.expandAll()
    }

    private fun getAttributesList(isQuestion: Boolean) {
        // When offline the fetch is skipped and the flag is cleared so the connectivity receiver
        // can retry later.
        if (!NetworkUtils.isConnected()) {
            isNetworkAvailable = false
            showNoNetworkLayout()
            return
        }

        ProgressUtils.show(this)
        launchOnIO {
            try {
                val result = if (isQuestion) {
                    ApiClient.apiService.getQuestionAttributesList().await()
                } else {
                    // A missing subject id is sent as an empty string.
                    ApiClient.apiService.getFilterAttributesList(mSubjectId ?: "").await()
                }
                if (result.status == Result.SUCCESS) {
                    // Parsing and preprocessing run before switching to the main thread, and only
                    // the UI updates run on Dispatchers.Main.
                    mFilterAttributesList = handleData(result.data as ArrayList<FilterAttributes>? ?: arrayListOf(), isQuestion)
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        recyclerView.visibility = View.VISIBLE
                        layout_empty.visibility = View.INVISIBLE
                        mAdapter.setNewData(mFilterAttributesList as List<MultiItemEntity>)
                        mAdapter.notifyDataSetChanged()
                        mAdapter.expandAll()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        ProgressUtils.dismiss()
                        ToastUtils.showShort(result.msg)
                    }
                }
            } catch (e: Exception) {
                // Any exception from the request or from parsing ends up here, so the progress
                // dialog is always dismissed.
                withContext(Dispatchers.Main) {
                    ProgressUtils.dismiss()
                    ToastUtils.showShort(R.string.network_error)
                }
            }
        }
    }

    private fun registerNetworkReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // The retry runs only after an earlier skip for no network and only while no data
                // has been loaded yet, so repeated connectivity broadcasts do not refetch.
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    if (NetworkUtils.isConnected()) {
                        if (!isNetworkAvailable) {
                            isNetworkAvailable = true
                            if (mFilterAttributesList.size == 0) getAttributesList(mCurrentIsExamType)
                        }
                    }
                }
            }
        }
        registerReceiver(mNetBroadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mNetBroadcastReceiver != null) {
            unregisterReceiver(mNetBroadcastReceiver)
        }
    }

    /**
     * 数据预处理
     */
    fun handleData(list: ArrayList<FilterAttributes>, isQuestion: Boolean): ArrayList<FilterAttributes> {
        val timeArray = App.instance.getResources().getStringArray(R.array.time)
        val timeFilterAttributes: FilterAttributes
        if (mCurrentIsExamType) {
            timeFilterAttributes = FilterAttributes(resources.getString(R.string.photo_error_time), "", arrayListOf())
        } else {
            timeFilterAttributes = FilterAttributes(resources.getString(R.string.photo_time), "", arrayListOf())
        }
        for (time in timeArray) {
            timeFilterAttributes.propertyValues.add(FilterAttributes.Values(time, "", "", false))
        }

        // The time group must be index 0 before positions are computed, because every later
        // position is derived from it.
        list.add(0, timeFilterAttributes)

        val size = list.size
        for (i in 0 until size) {
            val item = list[i]
            if (isQuestion) {
                item.propertyValues.add(0, FilterAttributes.Values("全部", "0", "0", true))
            } else {
                if (i == 0) {
                    item.propertyValues.add(0, FilterAttributes.Values("全部", "0", "0", true))
                }
            }
            item.subItems = item.propertyValues
            item.subItemSize = item.propertyValues.size
            // Example: if group 0 has 4 values it sits at 0 and covers 1 to 4, so group 1 sits at
            // 0 + 4 + 1 = 5.
            item.parentPosition = if (i == 0) {
                (0)
            } else {
                val lastAttributes = list[i - 1]
                lastAttributes.parentPosition + lastAttributes.subItemSize + 1
            }

            val subItemsSize = item.subItems.size
            for (j in 0 until subItemsSize) {
                val values = item.subItems[j] as FilterAttributes.Values
                if (values.propertyValueName == "全部") {
                    values.isSelected = true
                    item.selectedValues = values.propertyValueId
                    // Continuing the example, the "全部" entry at j = 0 of group 1 gets
                    // selectedPosition 5 + 0 + 1 = 6.
                    item.selectedPosition = item.parentPosition + j + 1
                }
            }
        }
        return list
    }

    private fun collapseAll() {
        // Walks from the last adapter position down to the first item after the headers.
        // Collapsing a later group removes rows only after it, so the lower indices still to be
        // visited do not shift.
        val i = mAdapter.data.size - 1 + mAdapter.headerLayoutCount
        val header0 = mAdapter.headerLayoutCount
        for (j in i downTo header0) {
            mAdapter.collapse(j, true, true)
        }
    }

    private fun showNoNetworkLayout() {
        layout_empty.visibility = View.VISIBLE
        recyclerView.visibility = View.INVISIBLE
        iv_search.setImageResource(R.mipmap.network_error)
        // Retry is hidden and only the reconnect action, which opens settings, is offered.
        tv_retry.visibility = View.GONE
        tv_reconnect.visibility = View.VISIBLE
        tv_retry.text = resources.getString(R.string.retry_search)
        tv_empty.text = resources.getString(R.string.the_network_request_fails)
    }

    companion object {
        /**
         * Also used as the key of the result bundle in the OK handler.
         */
        val TAG = AttributesFilterActivity::class.java.simpleName ?: "AttributesFilterActivity"
        const val CURRENT_TYPE = "CURRENT_TYPE"
        private const val ATTRIBUTES_LIST = "ATTRIBUTES_LIST"
        const val ATTRIBUTES_EXTRA = "ATTRIBUTES_EXTRA"
        const val SUBJECT_ID = "SUBJECT_ID"

        const val RESULT_EXAM_OK = 200
        const val RESULT_ENCYCLOPEDIA_OK = 201
        /**
         * The context must be an Activity, because the cast throws otherwise. The result arrives
         * through that activity with RESULT_EXAM_OK or RESULT_ENCYCLOPEDIA_OK.
         */
        fun start(context: Context, type: String, subjectId: String, list: ArrayList<FilterAttributes>, requestCode: Int) {
            val intent = Intent(context, AttributesFilterActivity::class.java)
            val bundle = Bundle()
            bundle.putString(ATTRIBUTES_LIST, Gson().toJson(list))
            bundle.putString(CURRENT_TYPE, type)
            bundle.putString(SUBJECT_ID, subjectId)
            // The key "Bundle" must match the one initBundle reads.
            intent.putExtra("Bundle", bundle)
            (context as Activity).startActivityForResult(intent, requestCode)
        }
    }
}
