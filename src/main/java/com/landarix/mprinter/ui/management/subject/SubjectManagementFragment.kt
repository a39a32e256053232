/*
 * Lists education stages and their subjects in a four-column sectioned grid, and lets the user
 * add, edit or delete subjects in non-K12 stages. On view creation it first fetches the subject
 * icon list. It does this at once if a network is connected, or else when a connectivity broadcast
 * later reports one; getIconList then chains into loadData, which rebuilds mData for the adapter.
 * iconList and iconMap must be filled before any dialog opens, because a subject's icon index is
 * looked up by its URL. Tapping the add placeholder opens AddSubjectDialog, and long-pressing a
 * user subject opens a bottom menu that leads to edit or to a delete confirmation. Each successful
 * change reloads the list and sets App.instance.SUBJECT_CHANGED.
 */
package com.landarix.mprinter.ui.management.subject

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.SectionEntity
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.dialog.subject.AddSubjectDialog
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.utils.ProgressUtils

import kotlinx.android.synthetic.main.fragment_subject_management.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.RequestBody

import top.limuyang2.ldialog.LDialog
import top.limuyang2.ldialog.base.BaseLDialog
import top.limuyang2.ldialog.base.ViewHandlerListener
import top.limuyang2.ldialog.base.ViewHolder
import top.limuyang2.ldialog.base.setOnClickListener
import top.limuyang2.ldialog.base.setText

class SubjectManagementFragment : BaseFragment(){

    /**
     * A grid entry: either a stage header with a main and a second title, or a subject item
     * flagged with whether its stage is K12.
     */
    class MySection :SectionEntity<Subject> {
        var secondHeader:String = ""

        /**
         * Only the subject constructor sets this; header entries keep false.
         */
        var isK12:Boolean = false

        constructor(subject:Subject, isK12 :Boolean):super(subject){
            this.isK12 = isK12

        }
        /**
         * Header constructor; secondHeader holds the hint line shown under the stage name.
         */
        constructor(isHeader: Boolean, header: String, second_header:String): super(isHeader,header){
            this.secondHeader = second_header

        }


    }

    private lateinit var mSectionAdapter:SectionAdapter

    /**
     * Binds header entries with convertHead and subject entries with convert, using the two
     * layouts passed in.
     */
    class SectionAdapter(layoutResId: Int, sectionHeadResId: Int, data: List<MySection>) : BaseSectionQuickAdapter<MySection, BaseViewHolder>(layoutResId, sectionHeadResId, data) {

        override fun convertHead(helper: BaseViewHolder, item: MySection) {
            helper.setText(R.id.tv_main_title, item.header)
            helper.setText(R.id.tv_second_title, item.secondHeader)
        }


        override fun convert(helper: BaseViewHolder, item: MySection) {
            // item.t is the Subject; header entries go through convertHead, so t is only read here
            // for subject entries.
            helper.setText(R.id.tv_tag, item.t.name)
        }

    }

    /**
     * Backing list handed to the adapter; loadData clears and refills it in place, then notifies,
     * so the adapter is never replaced.
     */
    val mData = ArrayList<MySection>()

    /**
     * Icon URLs in server order; a position in this list is the icon index given to
     * AddSubjectDialog.
     */
    val iconList = ArrayList<String>()

    /**
     * Reverse lookup from URL to position in iconList; for server URLs [a, b, c], iconMap["c"] is
     * 2. A duplicate URL keeps its last index.
     */
    val iconMap = HashMap<String, Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subject_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iv_back.setOnClickListener { finish() }
        tv_title.setText(R.string.subject_manager)
        tv_back.setOnClickListener { finish() }

        recyclerview.isNestedScrollingEnabled = false

        recyclerview.layoutManager = GridLayoutManager(activity, 4)

        recyclerview.addItemDecoration(
                GridSectionAverageGapItemDecoration(10f, 10f, 20f, 20f))
        mSectionAdapter =
                SectionAdapter(R.layout.item_tag, R.layout.header_tag, mData)

        // The click position i is used directly as an index into mData.
        mSectionAdapter.setOnItemClickListener { _, _, i ->
            val section = mData[i]

            // Only a placeholder (subjectId -1) in a non-K12 stage opens the dialog, with
            // subjectId -1 and an empty name; a URL missing from iconMap falls back to icon index
            // 0.
            if(!section.isK12 && section.t != null && section.t.subjectId == -1L){
                showEditerDialog(section.t.stageId.toLong(),-1,"",
                        if (iconMap.containsKey(section.t.url)) iconMap[section.t.url]!! else 0)
            }

        }
        // Real subjects in non-K12 stages open the bottom menu, and K12 subjects show a toast.
        // Headers (isK12 false, t null) and placeholders do nothing. Returning true consumes the
        // long press.
        mSectionAdapter.setOnItemLongClickListener { _, _, i ->
            val section = mData[i]

            if(!section.isK12){
                if(section.t != null && section.t.subjectId != -1L){
                    showBottomDialog(section.t.stageId.toLong(),section.t.subjectId,section.t.name,
                            if (iconMap.containsKey(section.t.url)) iconMap[section.t.url]!! else 0)
                }

            }else{
                ToastUtils.showLong("系统科目不可编辑")
            }
            true
        }

        recyclerview.adapter = mSectionAdapter
        // When online, icons load at once; otherwise the network error panel shows and the
        // receiver below waits for connectivity.
        if(NetworkUtils.isConnected()){
            getIconList()
        }else{
            bottom_bar.visibility = View.GONE
            network_error.setOnClickListener {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            network_error.visibility = View.VISIBLE
            recyclerview.setBackgroundColor(Color.TRANSPARENT)

            val filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // Fires on every connectivity change; isAdded stops a fetch into a detached fragment.
            // The receiver stays registered until onDestroyView, so later reconnects fetch again.
            mNetBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                        if (NetworkUtils.isConnected() && isAdded ) {
                            getIconList()
                        }
                    }
                }
            }

            activity?.registerReceiver(mNetBroadcastReceiver, filter)
        }
    }

    /**
     * The receiver exists only if the view started offline; the null check covers the online case,
     * and resetting to null avoids a second unregister.
     */
    override fun onDestroyView() {
        mNetBroadcastReceiver?.let {
            activity?.unregisterReceiver(it)
        }
        mNetBroadcastReceiver = null
        super.onDestroyView()
    }

    private  var mNetBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Fetches icons on the IO side, rebuilds iconList and iconMap, then calls loadData, so stages
     * load only after a successful icon response. A non-success status or any exception shows
     * server_error instead. With a success status but null data, loadData still runs and the maps
     * keep their old contents.
     */
    private fun getIconList() {
        launchOnIO {
            try {
                val result = ApiClient.apiService.getSubjectIcon().await()
                if (result.status == Result.SUCCESS) {
                    result.data?.let {
                        // Both collections are cleared first so a repeat call from the receiver
                        // does not append duplicates.
                        iconList.clear()
                        iconMap.clear()
                        it.forEachIndexed { index, icon ->
                            iconList.add(icon.url!!)
                            iconMap[icon.url!!] = index
                        }
                    }

                    loadData()

                } else {
                    withContext(Dispatchers.Main) {
                        server_error.visibility = View.VISIBLE
                        recyclerview.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    server_error.visibility = View.VISIBLE
                    recyclerview.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }

    /**
     * Shows progress, fetches stages with their subjects and, on the main thread, rebuilds mData
     * as each stage header followed by its subjects. Each non-K12 stage also gets an add
     * placeholder. Progress is dismissed on the success, non-success and exception paths.
     */
    fun loadData() {
        launchOnIO {
            try {
                withContext(Dispatchers.Main){
                    context?.let { ProgressUtils.show(it) }
                }
                val result = ApiClient.apiService.getEducationStageWithSubjectList().await()
                if (result.status == Result.SUCCESS) {
                    val stateList = result.data
                    // A success status with null or empty data is shown as a server error.
                    if(stateList == null || stateList.isEmpty()){
                        server_error.visibility = View.VISIBLE
                        recyclerview.setBackgroundColor(Color.TRANSPARENT)
                    }else{
                        // mData is the adapter's backing list and RecyclerView must be notified on
                        // the UI thread, so the rebuild and the notify run together on Main.
                        withContext(Dispatchers.Main) {
                            mData.clear()
                            stateList.forEach { stage ->
                                val secondHeader = if (stage.isK12) {
                                    this@SubjectManagementFragment.resources.getString(R.string.system_subjects)
                                } else {
                                    this@SubjectManagementFragment.resources.getString(R.string.long_press_edit_subject)
                                }
                                mData.add(MySection(true, stage.stageName, secondHeader))
                                // A stage whose subjects are null gets only its header, with no
                                // placeholder.
                                stage.subjects?.let { subjects ->
                                    subjects.forEach { subject ->
                                        mData.add(MySection(subject, stage.isK12))
                                    }
                                    if (!stage.isK12) {
                                        // Placeholder entry (id -1) that opens the add-subject dialog
                                        val subject = Subject(-1,"添加科目","",stage.stageId.toString(),"")
                                        mData.add(MySection(subject, stage.isK12))
                                    }
                                }
                            }
                            recyclerview.adapter?.notifyDataSetChanged()

                            bottom_bar.visibility = View.VISIBLE
                            recyclerview.setBackgroundColor(Color.WHITE)
                            server_error.visibility = View.GONE
                        }
                    }

                } else {
                    withContext(Dispatchers.Main) {
                        server_error.visibility = View.VISIBLE
                        recyclerview.setBackgroundColor(Color.TRANSPARENT)
                    }
                }
                // Runs after both the success and the non-success branch; the network error panel
                // is hidden because the server answered.
                withContext(Dispatchers.Main) {
                    context?.let { ProgressUtils.dismiss() }
                    network_error.visibility = View.GONE

                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    context?.let { ProgressUtils.dismiss() }
                    server_error.visibility = View.VISIBLE
                    recyclerview.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }


    /**
     * Called with -1 and an empty name from the placeholder, or with an existing id and name from
     * the bottom menu. On success it reloads the grid and sets SUBJECT_CHANGED, while cancel and
     * failure do nothing. context!! throws if the fragment is detached.
     */
    fun showEditerDialog(stateId:Long,subjectId:Long,name:String,iconIndex:Int){
        val addSubjectDialog = AddSubjectDialog(context!!,iconList,stateId,iconIndex,subjectId,name)
        addSubjectDialog.setOnClickEventListener(object : AddSubjectDialog.OnClickEventListener{
            override fun onSuccess(subjectID: Long, subjectName: String) {
                this@SubjectManagementFragment.loadData()
                App.instance.SUBJECT_CHANGED = true
            }

            override fun onCancel() {

            }



            override fun onFailed() {
            }
        })
        addSubjectDialog.show()

    }

    /**
     * Full-width bottom sheet with edit, delete and cancel; every action uses
     * dismissAllowingStateLoss, so dismissing after the state is saved does not throw.
     */
    private fun showBottomDialog(stateId:Long,subjectId:Long,name:String,iconIndex:Int) {
        activity?.let { ac ->
            LDialog.init(ac.supportFragmentManager)
                    .setLayoutRes(R.layout.dialog_save_subject_menu)
                    .setGravity(Gravity.BOTTOM)
                    .setWidthScale(1f)
                    .setAnimStyle(R.style.LDialogBottomAnimation)
                    .setViewHandlerListener(object : ViewHandlerListener() {
                        override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                            holder.setText(R.id.tv_editer, R.string.edit_subject)
                            holder.setOnClickListener(R.id.tv_editer, View.OnClickListener {
                                dialog.dismissAllowingStateLoss()
                                // The menu is dismissed before the edit dialog opens, with the
                                // same subject data passed through.
                                showEditerDialog(stateId,subjectId,name,iconIndex)
                            })
                            // Delete leads only to a confirmation dialog; nothing is removed until
                            // the user confirms there.
                            holder.setOnClickListener(R.id.tv_delete, View.OnClickListener {
                                showConfirmDialog(subjectId)
                                dialog.dismissAllowingStateLoss()
                            })
                            holder.setOnClickListener(R.id.tv_cancel, View.OnClickListener {
                                dialog.dismissAllowingStateLoss()
                            })
                        }
                    })
                    .show()
        }
    }



    /**
     * Centered confirmation dialog at 80% width; confirm calls deleteSubject and cancel only
     * dismisses.
     */
    fun showConfirmDialog(subjectId:Long) {
        activity?.let { ac ->
            LDialog.init(ac.supportFragmentManager)
                    .setLayoutRes(R.layout.dialog_tips)
                    .setGravity(Gravity.CENTER)
                    .setWidthScale(0.8f)
                    .setAnimStyle(R.style.LDialogBottomAnimation)
                    .setViewHandlerListener(object : ViewHandlerListener() {
                        override fun convertView(holder: ViewHolder, dialog: BaseLDialog<*>) {
                            // The extra content line is hidden so only the delete question shows.
                            holder.getView<View>(R.id.tv_content_extra).visibility = View.GONE
                            holder.setText(R.id.tv_content, R.string.are_you_sure_you_want_to_delete_this_question)

                            holder.setOnClickListener(R.id.btn_confirm, View.OnClickListener {
                                deleteSubject(subjectId)
                                dialog.dismissAllowingStateLoss()
                            })
                            holder.setOnClickListener(R.id.btn_cancel, View.OnClickListener {
                                dialog.dismissAllowingStateLoss()
                            })
                        }
                    }).show()
        }
    }

    /**
     * Sends subjectId as a plain string body with a multipart/form-data media type. On success it
     * reloads, sets SUBJECT_CHANGED and shows a toast. A non-success status shows no message.
     * Progress is dismissed on every path.
     */
    fun deleteSubject(subjectId: Long){
        launchOnIO {
            withContext(Dispatchers.Main){
                context?.let { ProgressUtils.show(it) }
            }
            try {
                val body = RequestBody.create(MediaType.parse("multipart/form-data"), subjectId.toString())
                val result = ApiClient.apiService.delSubject(body).await()
                if(result.status == Result.SUCCESS){
                    // loadData starts its own coroutine with its own progress dialog, so this call
                    // does not wait for the reload to finish.
                    loadData()
                    App.instance.SUBJECT_CHANGED = true
                    withContext(Dispatchers.Main){
                        ToastUtils.showShort("删除成功")
                    }

                }
                withContext(Dispatchers.Main){
                    context?.let { ProgressUtils.dismiss() }
                }
            }catch (e:Exception){
                withContext(Dispatchers.Main){
                    context?.let { ProgressUtils.dismiss() }
                }
            }
        }

    }




}
