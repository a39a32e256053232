/*
 * Shows the photo-print record list for one subject, loads it from the server and lets the user
 * filter it, open an item's detail or delete an item. loadData makes the first unfiltered request.
 * Filter events are turned into query strings by handlerFilterCondition and sent through
 * getPictureRecordFromRemote to the loader. mEvent keeps the last filter, so change notices and
 * network recovery repeat the same query. The fetch, detail and delete calls run through
 * launchOnIO. The three empty-state methods set the label of tv_retry, and its click handler reads
 * that label to decide whether to search again or to start a new photo search.
 */
package com.landarix.mprinter.ui.management.question

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.api.responder.Question
import com.landarix.mprinter.api.responder.Record
import com.landarix.mprinter.dialog.DeleteDialog
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.LazyLoadFragment
import com.landarix.mprinter.ui.encyclopedia.model.NetworkStatusEvent
import com.landarix.mprinter.ui.encyclopedia.model.NotifyRecordChangeEvent
import com.landarix.mprinter.ui.encyclopedia.model.PhotoRecordFilterEvent
import com.landarix.mprinter.ui.encyclopedia.model.ReSearchFilterEvent
import com.landarix.mprinter.ui.encyclopedia.model.UpdateLabelRecordEvent
import com.landarix.mprinter.ui.management.adpter.PictureRecord2Adapter
import com.landarix.mprinter.ui.management.question.deleteTrashRecord as deleteTrashRecordRemote
import com.landarix.mprinter.ui.print.PrintTypeActivity
import com.landarix.mprinter.ui.print.scan.QuestionDetailFragment
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * 拍照打印记录列表页
 */
class PictureRecordFragment: LazyLoadFragment() {

    /** 已发起搜索请求 */
    var mFiltering = false

    /**
     * Main subject id taken from the arguments; every request sends it as "sjid", filtered or not.
     */
    var mSubjectId: String = ""

    /**
     * Built on first access by the provider, which is given this fragment; its data is cast to
     * Record wherever an item is opened.
     */
    val mAdapter by lazy(PictureRecordAdapterProvider(this))

    /**
     * Only the NetworkStatusEvent handler reads this flag; it reloads only while the flag is
     * false, then sets it back to true.
     */
    var mNetworkAvailable: Boolean = true

    /**
     * Last filter applied, or null if the user has not filtered; refreshes reuse it so they keep
     * the filter.
     */
    private var mEvent: PhotoRecordFilterEvent? = null

    private var mTitle: String = ""

    /**
     * Fetches only when the adapter is empty, so showing the fragment again does not reload a list
     * that is already there.
     */
    override fun loadData() {
        mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
        if (mAdapter.data.size == 0) {
            // Empty print, time and subject-list values mean no filter; false marks this as a
            // plain load rather than a search.
            getPictureRecordFromRemote("", "", "", mSubjectId, false)
        }
    }

    override fun initData() {

    }

    override fun initView(rootView: View?) {
        val layoutManager = LinearLayoutManager(activity)
        // Looks the list up from requireView() rather than the rootView parameter, so the view
        // must already be created.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        with(recyclerView) {
            adapter = mAdapter
            setLayoutManager(layoutManager)
            itemAnimator = DefaultItemAnimator()
        }
        mAdapter.openLoadAnimation(BaseQuickAdapter.SCALEIN)
    }

    override fun initListener() {
        mAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // The image opens the detail just as a tap on the row does; the trash icon asks
                // for confirmation before deleting.
                when (view!!.id) {
                    R.id.iv_img -> {
                        val record = mAdapter.data[position] as Record
                        getAnswerDetail(record, position.toString())
                    }
                    R.id.trashBoxView -> showDeleteDialog(mAdapter, position)
                }
            }

        })
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val record = mAdapter.data[position] as Record
            getAnswerDetail(record, position.toString())
        }

        // A filter that arrives while mFiltering is true is dropped, not queued;
        // handlerFilterCondition sets the flag when it starts.
        RxBus.getInstance().toObservable(this, PhotoRecordFilterEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({
                    if (!mFiltering) {
                        handlerFilterCondition(it)
                    }
                }).subscribe()
        // Only notices marked as picture records reload the list; the saved filter is applied
        // again if there is one.
        RxBus.getInstance().toObservable(this, NotifyRecordChangeEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({
                    if (it.isPictureRecord) {
                        if (mEvent != null) {
                            handlerFilterCondition(mEvent!!)
                        } else {
                            // The subject id is read from the arguments again before the
                            // unfiltered reload.
                            mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
                            getPictureRecordFromRemote("", "", "", mSubjectId, false)
                        }
                    }
                }).subscribe()
        RxBus.getInstance().toObservable(this, UpdateLabelRecordEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(PictureRecordUpdateConsumer(this)).subscribe()
        RxBus.getInstance().toObservable(this, NetworkStatusEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext({
                    // Reacts only while the fragment is attached and after a failure has cleared
                    // the flag; it refetches only if the list is still empty.
                    if (isAdded && !mNetworkAvailable) {
                        mNetworkAvailable = true
                        if (mAdapter.data.size == 0) {
                            if (mEvent != null) {
                                handlerFilterCondition(mEvent!!)
                            } else {
                                mSubjectId = arguments?.getString(SUBJECT_ID) ?: ""
                                getPictureRecordFromRemote("", "", "", mSubjectId, false)
                            }
                        }
                    }
                }).subscribe()

        requireView().findViewById<TextView>(R.id.tv_reconnect).setOnClickListener { startActivity(Intent(Settings.ACTION_SETTINGS)) }
        // The action depends on the label that the empty-state methods last set on this view, so
        // those texts must match the strings compared here.
        requireView().findViewById<TextView>(R.id.tv_retry).setOnClickListener {
            val searchAgainText = requireView().findViewById<TextView>(R.id.tv_retry).text.toString()
            if (searchAgainText == resources.getString(R.string.retry_search)) {
                // After "no related result", asks the filter side to run its search again instead
                // of searching here.
                RxBus.getInstance().post(ReSearchFilterEvent(true))
            } else if (searchAgainText == resources.getString(R.string.photo_search) + "吧!") {
                activity?.let {
                    PrintTypeActivity.start(it)
                }
                "ac_main_san".sendEventToMob()
            }

        }
    }

    /**
     * Gives up with a toast when offline; otherwise shows the progress dialog and passes the
     * activity, this fragment, the record and its row index as a string to answerDetail.
     */
    fun getAnswerDetail(record: Record, position: String) {
        activity?.apply {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showLong(resources.getString(R.string.network_error))
                return
            }
            ProgressUtils.show(this)
            launchOnIO { answerDetail(this@apply, this@PictureRecordFragment, record, position) }
        }
    }

    /**
     * Chooses the screen by record.isRight: 1 sends the parsed question, 0 sends the fixed image,
     * subject and question id. Any other value opens nothing. Both send the record as JSON and its
     * row index.
     */
    fun showDetailContent(record: Record, question: Question, position: String) {
        // A static flag on QuestionDetailFragment is cleared so the detail screen knows it was not
        // opened straight from the camera.
        QuestionDetailFragment.BUNDLE_FROM_CAMERA = false
        if (record.isRight == 1) {
            val bundle = Bundle()
            bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_PATH, record.originalImgUrl)
            bundle.putSerializable(QuestionDetailFragment.BUNDLE_QUESTION, question as Serializable)
            bundle.putLong(QuestionDetailFragment.BUNDLE_STAGE_ID, record.stageId.toLong())
            bundle.putString("BUNDLE_RESOURCE_NAME", PictureRecordFragment::class.java.simpleName)
            bundle.putString("BUNDLE_RECORD_ITEM", Gson().toJson(record))
            bundle.putString("BUNDLE_RECORD_POSITION", position)
            bundle.putString(QuestionDetailFragment.BUNDLE_STAGE_NAME, record.stageName)
            startActivity(BackAbleActivity.newIntent(QuestionDetailFragment::class.java, bundle, false))
            "ac_subjectCheck_right".sendEventToMob()
        } else if (record.isRight == 0) {
            val bundle = Bundle()
            bundle.putString(QuestionDetailFragment.BUNDLE_ORIG_IMAGE_PATH, record.originalImgUrl)
            bundle.putSerializable(QuestionDetailFragment.BUNDLE_GEN_IMAGE_PATH, record.fixImgUrl as Serializable)
            bundle.putLong(QuestionDetailFragment.BUNDLE_SUB_ID, record.subjectId.toLong())
            bundle.putString(QuestionDetailFragment.BUNDLE_SUB_NAME, record.subject)
            bundle.putLong(QuestionDetailFragment.BUNDLE_STAGE_ID, record.stageId.toLong())
            bundle.putString(QuestionDetailFragment.BUNDLE_STAGE_NAME, record.stageName)
            bundle.putString("BUNDLE_RECORD_ITEM", Gson().toJson(record))
            bundle.putString("BUNDLE_RECORD_POSITION", position)
            bundle.putString("BUNDLE_RESOURCE_NAME", PictureRecordFragment::class.java.simpleName)
            bundle.putString(QuestionDetailFragment.BUNDLE_QUESTION_ID, record.questionId)
            startActivity(BackAbleActivity.newIntent(QuestionDetailFragment::class.java, bundle, false))
        }
    }

    /**
     * The first examList entry is the time filter; each later entry adds its selectedValues to a
     * comma list of subjects.
     */
    private fun handlerFilterCondition(event: PhotoRecordFilterEvent) {
        launchOnIO {
            // Set before the request, so filter events that arrive during it are ignored.
            mFiltering = true
            mEvent = event
            var fixTimeStr = ""
            val stringBuilder = StringBuilder()
            for ((index: Int, it: FilterAttributes) in event.examList.withIndex()) {
                if (index != 0) {
                    stringBuilder.append(it.selectedValues).append(",")
                } else {
                    // selectedPosition is used one-based here. After subtracting one, 0 means any
                    // time, 1 the last 7 days, 2 the last month, and any higher index a custom
                    // range.
                    val selSubItem = it.getSubItem(it.selectedPosition - 1)
                    when (it.selectedPosition - 1) {
                        0 -> {
                            fixTimeStr = ""
                        }
                        1 -> {
                            fixTimeStr = getDateRange(Calendar.DATE, -7)
                        }
                        2 -> {
                            fixTimeStr = getDateRange(Calendar.MONTH, -1)
                        }
                        else -> {
                            // A custom item named "start~end" becomes "start,end". A name without
                            // "~" has no arr[1].
                            val arr = selSubItem.propertyValueName.split("~")
                            fixTimeStr = arr[0] + "," + arr[1]
                        }
                    }
                }
            }

            // For values "3" and "5" the builder holds "3,5,"; trimming the last character gives
            // "3,5". A lone "," is not trimmed, because of the length check.
            var fixSubjectIdStr = stringBuilder.toString()
            if (fixSubjectIdStr.length > 1) {
                fixSubjectIdStr = fixSubjectIdStr.substring(0, fixSubjectIdStr.length - 1)
            }
            // Keeps the main subject id as well, and true marks this as a search.
            getPictureRecordFromRemote("", fixTimeStr, fixSubjectIdStr, mSubjectId, true)
        }
    }

    /**
     * Puts the four criteria into a map under the server's keys "ipt", "tr", "valuesStr" and
     * "sjid"; every call in this class passes an empty print-again state.
     */
    private fun getPictureRecordFromRemote(printAgainState: String, timeRangeState: String, subjectIdList: String, mainSubjectId: String, isResearch: Boolean) {
        val param = HashMap<String, String>()
        param.put("ipt", printAgainState)
        param.put("tr", timeRangeState)
        param.put("valuesStr", subjectIdList)
        param.put("sjid", mainSubjectId)
        launchOnIO { loadPictureRecordsFromRemote(param, isResearch) }
    }

    /**
     * Checks the network and shows progress, then calls the imported deleteTrashRecord through its
     * alias, which keeps the call from resolving to this method.
     */
    private fun deleteTrashRecord(adapter: PictureRecord2Adapter, pos: Int): Unit {
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showLong(R.string.network_error)
            return
        }

        ProgressUtils.show(mActivity)
        launchOnIO { deleteTrashRecordRemote(adapter, pos) }
    }

    /**
     * 时间段转换, field: 时间字段类型; fixNum: 偏移数量
     */
    private fun getDateRange(field: Int, fixNum: Int): String {
        // Both dates use the yyyy-MM-dd pattern with an English locale, which fixes the digit
        // style whatever the device language.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val calendar = Calendar.getInstance()

        // For DATE and -7 the start is seven days before today; for MONTH and -1 it is the same
        // day one month earlier.
        calendar.setTime(Date())
        calendar.add(field, fixNum)
        val startDate = sdf.format(calendar.time)

        // The calendar is reset to now, so the end of the range is always today.
        calendar.setTime(Date())
        val endDate = sdf.format(calendar.time)

        return "$startDate,$endDate"
    }

    private fun showDeleteDialog(adapter: PictureRecord2Adapter, pos: Int) {
        mActivity?.let {
            // The delete runs from the dialog's callback before the dialog is dismissed; pos is
            // the row that was tapped.
            val deleteDialog = DeleteDialog(mActivity!!)
            deleteDialog.setConfirmClickListener(object : DeleteDialog.OnSelectClickListener {
                override fun onClick(dialog: DeleteDialog, closeFromCancel: Boolean) {
                    deleteTrashRecord(adapter, pos)
                    dialog.dismiss()
                }
            }).show()
        }
    }

    override fun provideContentViewId(): Int = R.layout.fragment_record_picture

    companion object {
        /**
         * The subject id goes into the arguments bundle, while the title is only set on a field of
         * the new instance.
         */
        fun getInstance(title: String, subjectId: String): PictureRecordFragment {
            val fragment = PictureRecordFragment()
            val bundle = Bundle()
            bundle.putString(SUBJECT_ID, subjectId)
            fragment.setArguments(bundle)
            fragment.mTitle = title
            return fragment
        }
        private val SUBJECT_ID = "SUBJECT_ID"
    }

    /**
     * Empty state for a search with no results: the retry label is set to the search-again text
     * that the click handler looks for.
     */
    fun showNoRelativeResultLayout() {
        requireView().findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_search).setImageResource(R.mipmap.bg_empty_result)
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_retry).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_reconnect).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_retry).text = resources.getString(R.string.retry_search)
        requireView().findViewById<TextView>(R.id.tv_empty).text = resources.getString(R.string.no_related_result)
    }

    fun showNoNetworkLayout() {
        // Posts the changes 10 ms later on a Handler built on the calling thread instead of
        // changing the views at once.
        Handler().postDelayed({
            requireView().findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_search)?.setImageResource(R.mipmap.network_error)
            // Hides retry and shows only the reconnect link, which opens the system settings.
            requireView().findViewById<TextView>(R.id.tv_retry)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_reconnect)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_retry)?.text = resources.getString(R.string.retry_search)
            requireView().findViewById<TextView>(R.id.tv_empty)?.text = resources.getString(R.string.the_network_request_fails)
        }, 10)

    }

    /**
     * Empty state for a subject with no records; the retry label becomes an invitation to take a
     * photo.
     */
    @SuppressLint("SetTextI18n")
    fun showNoPhotoRecordLayout() {
        requireView().findViewById<RelativeLayout>(R.id.layout_empty).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_search).setImageResource(R.mipmap.bg_empty_result)
        requireView().findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_retry).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_reconnect).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tv_empty).setText(R.string.no_photo_record)

        // The photo_search text is coloured, and the suffix "吧!" is added in grey; as plain text
        // the label matches the second check in the retry click handler.
        val buffer = StringBuilder()
        buffer.append("  <font color='#fe6d7c'>").append(resources.getString(R.string.photo_search))
        buffer.append("</font>")
        // The flags overload of Html.fromHtml exists only from API 24, so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT > 24) {
            requireView().findViewById<TextView>(R.id.tv_retry).text = Html.fromHtml("$buffer<font color='#B3B6B7'>吧!</font>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            requireView().findViewById<TextView>(R.id.tv_retry).text = Html.fromHtml("$buffer<font color='#B3B6B7'>吧!</font>")
        }
    }
}
