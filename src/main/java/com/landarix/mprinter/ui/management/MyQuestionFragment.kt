/*
 * Shows the user's subjects grouped by education stage in a three-column grid with section
 * headers, and opens a subject's question management screen on tap. On start it fetches the
 * subject icon list, which then triggers loadData; when offline it shows a network error and waits
 * for a connectivity broadcast to retry. loadData rebuilds the shared mData list on the main
 * thread, which the adapter reads directly, then enables the top-right button. That button toggles
 * a popup with add-subject and subject-manager actions. A one-time guide is played on that button,
 * and onResume reloads when the app-wide subject-changed flag is set.
 */
package com.landarix.mprinter.ui.management

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.SectionEntity
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.dialog.subject.AddSubjectDialog
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.management.question.QuestionManagementActivity
import com.landarix.mprinter.ui.management.subject.GridSectionAverageGapItemDecoration
import com.landarix.mprinter.ui.management.subject.SubjectManagementFragment
import com.landarix.mprinter.utils.ProgressUtils

import kotlinx.android.synthetic.main.fragment_my_question.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class MyQuestionFragment: BaseFragment() {
    private lateinit var mSectionAdapter: SectionAdapter
    /**
     * The same list instance is handed to SectionAdapter, so clearing and refilling it followed by
     * notifyDataSetChanged is how the grid is refreshed.
     */
    val mData: MutableList<MySection> = mutableListOf()
    /**
     * Icon URLs in server order; this list is handed to AddSubjectDialog, and iconMap maps each
     * URL back to its index here, with a duplicate URL keeping its last index.
     */
    val iconList = ArrayList<String>()
    val iconMap = HashMap<String, Int>()
    /**
     * Stage id of a non-K12 stage, set by loadData (the last such stage wins); while null, the
     * add-subject entry does nothing and the popup stays open.
     */
    var otherStateId: Int? = null
    /**
     * Only created when the view starts offline, and unregistered in onDestroy.
     */
    private var mNetBroadcastReceiver: BroadcastReceiver? = null
    private lateinit var tourGuide: TourGuide

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iv_back.setOnClickListener {
            finish()
        }
        tv_title.setText(R.string.my_question)
        // Kept disabled until loadData succeeds, so the popup can't open before otherStateId and
        // the manager entry's visibility are set.
        iv_right.isEnabled = false
        iv_right.visibility = View.VISIBLE
        iv_right.setImageResource(R.mipmap.add_subject)
        iv_right.setOnClickListener {
            if (controls.visibility == View.GONE) {
                controls.visibility = View.VISIBLE
                mask_view.visibility = View.VISIBLE
            } else {
                controls.visibility = View.GONE
                mask_view.visibility = View.GONE
            }
        }
        mask_view.setOnClickListener {
            controls.visibility = View.GONE
            mask_view.visibility = View.GONE
        }
        tv_subject_add.setOnClickListener {
            otherStateId?.let {
                showEditerDialog(it.toLong(), -1L, "", 0)
                controls.visibility = View.GONE
                mask_view.visibility = View.GONE
            }
        }

        tv_subject_manager.setOnClickListener {
            startActivity(BackAbleActivity.newIntent(SubjectManagementFragment::class.java))
                controls.visibility = View.GONE
                mask_view.visibility = View.GONE
        }
        // The grid is laid out inside the fragment's scrolling layout, so its own nested scrolling
        // is turned off.
        recyclerview.setNestedScrollingEnabled(false)
        recyclerview.layoutManager = GridLayoutManager(activity, 3)
        recyclerview.addItemDecoration(GridSectionAverageGapItemDecoration(5f, 5f, 0f, 0f))
        mSectionAdapter = SectionAdapter(R.layout.item_subject_card, R.layout.header_tag, mData)
        // Position indexes straight into mData, headers included; header entries carry no Subject
        // (t is null), so taps on headers are ignored.
        mSectionAdapter.setOnItemClickListener { adapter, view, position ->
            val section: MySection = mData.get(position)
            activity?.let { act ->
                if (section.t != null) {
                    QuestionManagementActivity.start(act, section.t.subjectId.toString(), section.t.name)
                }
            }
        }
        recyclerview.adapter = mSectionAdapter

        // Icons are fetched before the stage list because getIconList calls loadData once the icon
        // response succeeds.
        if (NetworkUtils.isConnected()) {
            getIconList()
        } else {
            /// 没网络的处理
            network_error!!.findViewById<TextView>(R.id.text_network_set).setOnClickListener { startActivity(Intent(Settings.ACTION_SETTINGS)) }
            network_error.visibility = View.VISIBLE
            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // The receiver stays registered until onDestroy, so every later connectivity broadcast
            // that finds the network up refetches icons and stage data; isAdded prevents this
            // after the fragment is detached.
            mNetBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    val action = intent.action
                    if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                        if (NetworkUtils.isConnected() && isAdded) {
                            getIconList()
                        }
                    }
                }
            }
            activity?.registerReceiver(mNetBroadcastReceiver, filter)
        }
        // The flag is only written when the guide overlay is clicked, so the guide reappears on
        // each visit until the user taps it.
        if (!App.instance.preferences.getBoolean("MYQUESTIONFRAGMENT_SHOWED_GUIDE", false)) {
            initGuide()
        }
    }

    /**
     * The subject-changed flag is set outside this class; it is cleared only after loadData is
     * started, so one change triggers one reload.
     */
    override fun onResume() {
        super.onResume()
        if(App.instance.SUBJECT_CHANGED) {
            loadData()
            App.instance.SUBJECT_CHANGED = false
        }
    }

    /** 初始化引导页 */
    private fun initGuide() {
        // Plays a click-type guide on the add button with a custom tooltip below it; clicks on the
        // overlay and through the hole are disabled, so the overlay's own listener is the only way
        // to dismiss it.
        tourGuide = TourGuide.create(activity!!) {
            setTechnique(TourGuide.Technique.CLICK)
            toolTip {
                shadow {
                    false
                }
                customView = LayoutInflater.from(activity).inflate(R.layout.tips_view2_1, null) as ViewGroup
                gravity { Gravity.BOTTOM }
            }
            overlay {
                disableClick {
                    true
                }
                disableClickThroughHole {
                    true
                }
                style {
                    Overlay.Style.ROUNDED_RECTANGLE
                }
                frameBackgroundResource {
                    R.drawable.frame
                }
                topRightDrawable {
                    R.mipmap.top_right
                }
                bottomLeftDrawable {
                    R.mipmap.bottom_left
                }
                onClickListener {
                    View.OnClickListener {
                        tourGuide.cleanUp()
                        App.instance.preferences.put("MYQUESTIONFRAGMENT_SHOWED_GUIDE", true)
                    }
                }
            }
        }.playOn(iv_right)
    }

    // 获取科目图标列表
    private fun getIconList() {
        // Runs on the IO dispatcher; a null url makes the !! throw, which lands in the catch and
        // shows the server error instead of a partial list.
        launchOnIO {
            try {
                val response = ApiClient.apiService.getSubjectIcon().await()
                // A successful response with null data leaves the old icon lists untouched but
                // still proceeds to loadData.
                if (response.status == com.landarix.mprinter.api.responder.Result.SUCCESS) {
                    response.data?.let {
                        iconList.clear()
                        iconMap.clear()
                        var i = 0
                        for (rs in it) {
                            iconList.add(rs.url!!)
                            iconMap[rs.url!!] = i
                            i++
                        }
                    }
                    loadData()
                } else {
                    withContext(Dispatchers.Main) {
                        server_error?.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    server_error?.visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * Public so the dialog callback and onResume can reuse it; each call launches its own
     * coroutine, so overlapping calls each rebuild mData in turn on the main thread.
     */
    fun loadData() {
        launchOnIO {
            try {
                withContext(Dispatchers.Main) {
                    context?.let {
                        ProgressUtils.show(it)
                    }
                }
                // The progress dialog is shown first on the main thread, and every path below
                // dismisses it, either after the response is handled or in the catch.
                val response = ApiClient.apiService.getEducationStageWithSubjectList().await()
                if (response.status == com.landarix.mprinter.api.responder.Result.SUCCESS) {
                    val data = response.data
                    if (data == null || data.isEmpty()) {
                        /// 无数据
                        server_error?.visibility = View.VISIBLE
                    } else {
                        withContext(Dispatchers.Main) {
                            mData.clear()
                            // Flattens stages into header-then-items order; for a K12 stage with
                            // two subjects and a non-K12 stage with one, mData becomes five
                            // entries: header, two items, header, one item, with otherStateId set
                            // to the second stage's id.
                            for (educationStage in data) {
                                var secondText =
                                    if (educationStage.isK12) resources.getString(R.string.system_subjects) else resources.getString(R.string.long_press_edit_subject)
                                mData.add(MySection(true, educationStage.stageName, secondText))
                                val subjects: List<Subject>? = educationStage.subjects
                                if (subjects != null) {
                                    for (subject in subjects) {
                                        mData.add(MySection(subject, educationStage.isK12))
                                    }
                                }
                                if (!educationStage.isK12) {
                                    otherStateId = educationStage.stageId
                                    // With no subjects in the non-K12 stage there is nothing to
                                    // manage, so the manager entry and its divider line are
                                    // hidden.
                                    if (educationStage.subjects == null || educationStage.subjects!!.isEmpty()) {
                                        tv_subject_manager.visibility = View.GONE
                                        controls_line.visibility = View.GONE
                                    } else {
                                        tv_subject_manager.visibility = View.VISIBLE
                                        controls_line.visibility = View.VISIBLE
                                    }
                                }
                            }
                            recyclerview.adapter?.notifyDataSetChanged()
                            // Enabling the button here ties the popup to a completed successful
                            // load.
                            iv_right.isEnabled = true
                            /// 没问题清除error问题
                            server_error?.visibility = View.GONE
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        server_error?.visibility = View.VISIBLE
                    }
                }
                // Reached after any non-throwing response, success or not, so the network error
                // view is cleared whenever the server answered.
                withContext(Dispatchers.Main) {
                    context?.let {
                        ProgressUtils.dismiss()
                    }
                    /// 清除网络error
                    network_error?.visibility = View.GONE
                }
            } catch (e: Exception) {
                // On an exception the network error view is left as it was and only the server
                // error is shown.
                withContext(Dispatchers.Main) {
                    context?.let {
                        ProgressUtils.dismiss()
                    }
                    /// 异常也显示服务器有问题
                    server_error?.visibility = View.VISIBLE
                }
            }

        }
    }

    private fun showEditerDialog(stateId: Long, subjectId: Long, name: String, iconIndex: Int) {
        // context!! throws if the fragment is detached when the popup entry is tapped.
        val dialog = AddSubjectDialog(context!!, iconList, stateId, iconIndex, subjectId, name)
        dialog.setOnClickEventListener(object : AddSubjectDialog.OnClickEventListener {
            // Only a successful save reloads the grid; cancel and failure leave it unchanged.
            override fun onSuccess(subjectID: Long, subjectName: String) {
                loadData()
            }

            override fun onCancel() {
            }

            override fun onFailed() {
            }
        })
        dialog.show()
    }

    /**
     * Unregisters only when the offline branch created a receiver and the activity is still
     * attached.
     */
    override fun onDestroy() {
        super.onDestroy()
        activity?.let {
            mNetBroadcastReceiver?.let { rec ->
                it.unregisterReceiver(rec)
            }
        }
    }

    /**
     * One entry type for both rows: the Subject constructor keeps isK12 with secondHeader left
     * empty, while the header constructor keeps the second caption with isK12 left false.
     */
    class MySection : SectionEntity<Subject> {
        var secondHeader: String = ""
        var isK12 = false

        constructor(subject: Subject, isK12: Boolean) : super(subject) {
            this.isK12 = isK12
        }

        constructor(isHeader: Boolean, header: String, second: String) : super(isHeader, header) {
            this.secondHeader = second
        }
    }

    /**
     * The base adapter picks convertHead for header entries and convert for subject entries,
     * inflating the matching layout id for each.
     */
    class SectionAdapter(layoutResId: Int, sectionHeadResId: Int, data: MutableList<MySection>) : BaseSectionQuickAdapter<MySection, BaseViewHolder>(layoutResId, sectionHeadResId, data) {

        override fun convert(helper: BaseViewHolder, item: MySection) {
            val subject = item.t
            // Shows the name and the user's question count joined by a slash, so a subject named
            // Math with 12 questions reads Math/12.
            helper.setText(R.id.tv_subject_with_question_count, subject.name + "/" + subject.userQuestionCount)
            val imageView = helper.getView<ImageView>(R.id.img_subject)
            // Glide caches the decoded, transformed image on disk rather than the original
            // download.
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            Glide.with(mContext)
                .load(subject.url)
                .apply(options)
                .into(imageView)
        }

        override fun convertHead(helper: BaseViewHolder, item: MySection) {
            helper.setText(R.id.tv_main_title, item.header)
            helper.setText(R.id.tv_second_title, item.secondHeader)
        }
    }
}
