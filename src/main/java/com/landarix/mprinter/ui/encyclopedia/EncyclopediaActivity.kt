/*
 * Shows a three-column grid of subjects for the user's current grade and lets the user switch
 * grades. On start it registers a connectivity receiver and runs CurrentEduInfoLoader.
 * CurrentEduInfoSuccessHandler then sets currGrade and calls getSubjectList, and
 * CurrentEduInfoErrorHandler calls showErrorRemoteLayout. Each request first checks connectivity,
 * shows ProgressUtils, then runs through launchOnIO. Tapping the top-right layout opens the grade
 * dialog, and choosing a grade reloads the subjects. Tapping a subject calls
 * saveEducationStageRequest.
 */
package com.landarix.mprinter.ui.encyclopedia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.EducationStage
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.dialog.SelectGradeDialog
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.SubjectAdapter
import com.landarix.mprinter.ui.encyclopedia.saveEducationStageToRemote as saveEducationStageRequest
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.StatusBarUtils

import kotlinx.android.synthetic.main.activity_encyclopedia.*

import tourguide.tourguide.TourGuide

/**
 * Subject List
 */

class EncyclopediaActivity : BaseActivity() {

    companion object {

        /**
         * The receiver built in registerNetworkReceiver handles only broadcasts with this action.
         */
        private const val REGISTER_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE"

        fun start(context: Context) {
            context.startActivity(Intent(context, EncyclopediaActivity::class.java))
        }
    }

    /**
     * 当前年级
     */
    internal var currGrade: EducationStage? = null

    /**
     * 网络状态广播监听器
     */
    private var mNetBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Only initGuide assigns this, so reading it when the guide was skipped throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var tourGuide: TourGuide

    // 无网情况 处理网络重连
    private var isNetworkAvailable: Boolean = true

    /**
     * 年级列表数据
     */
    internal var mEducationStageList = ArrayList<EducationStage>()

    /**
     * Built once on first access, which happens in initView; the click listener, the receiver and
     * getCurrentEduInfo all read this same instance's data.
     */
    internal val mAdapter by lazy {
        SubjectAdapterFactory()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_encyclopedia)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)

        // initView runs first, so the grid and its empty adapter exist before initData starts the
        // first request and initListener attaches the item click handler.
        initView()
        initData()
        initListener()

        // The guide plays only while this preference is false or missing.
        if (!App.instance.preferences.getBoolean("ENCYCLOPEDIAACTIVITY_SHOWED_GUIDE", false)){
            initGuide()
        }

    }

    private fun initGuide() {
        val guide = TourGuide.create(this, TourGuideSetup(this))
        val tvContent = findViewById<LinearLayout>(R.id.ly_right) as View
        // The guide is anchored on ly_right, the area that opens the grade dialog.
        tourGuide = guide.playOn(tvContent)
    }

    private fun initView() {
        ly_right.visibility = View.VISIBLE  //显示右上角布局
        ic_expand.visibility = View.VISIBLE  //显示箭头
        tv_title.text = resources.getString(R.string.title_encyclopedia)  //设置标题

        /**
         * 科目列表，三列网格
         */
        recyclerView?.apply {
            layoutManager = GridLayoutManager(
                this@EncyclopediaActivity,
                3
            )
            // Seeding an empty list keeps data.size at 0 until subjects arrive. getCurrentEduInfo
            // and the receiver use that 0 to choose the full no-network layout and the automatic
            // retry.
            with(mAdapter) {
                addData(arrayListOf())
                notifyDataSetChanged()
            }
            adapter = mAdapter
        }
    }

    private fun initData() {
        registerNetworkReceiver()
        getCurrentEduInfo()
    }

    private fun initListener() {
        ly_right.setOnClickListener {
            getEducationStageList(true)
        }

        iv_back.setOnClickListener {
            finish()
        }

        tv_reconnect.setOnClickListener {
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
        }

        mAdapter.setOnItemClickListener { adapter, _, position ->
            val subject = adapter.data[position] as Subject
            saveEducationStageToRemote(subject)
        }
    }

    /**
     * 注册网络监听
     */
    private fun registerNetworkReceiver() {
        val filter = IntentFilter()
        filter.addAction(REGISTER_CONNECTIVITY)
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                if (intent.action == REGISTER_CONNECTIVITY) {
                    if (NetworkUtils.isConnected()) {
                        // Refetches only when the state changes from offline to online, and only
                        // getCurrentEduInfo sets the flag to false. Example: the activity opens
                        // offline with an empty grid, so the flag becomes false; when the network
                        // returns the flag flips to true and, since data.size is 0, the first load
                        // runs again.
                        if (!isNetworkAvailable) {
                            isNetworkAvailable = true
                            //重新获取数据
                            if (mAdapter.data.size == 0) {
                                getCurrentEduInfo()
                            }
                        }
                    }
                }
            }
        }
        // Paired with the unregister in onDestroy, so the receiver lives for the whole activity.
        registerReceiver(mNetBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        if (null != mNetBroadcastReceiver) {  //注销监听
            unregisterReceiver(mNetBroadcastReceiver)
            mNetBroadcastReceiver = null
        }
    }

    /**
     * 获取年级列表
     */
    private fun getEducationStageList(isClicked: Boolean) {
        // A cached stage list opens the dialog at once; otherwise the list is fetched and
        // isClicked is passed on to fetchEducationStageList.
        if (mEducationStageList.size > 0) {
            showEducationStageDialog()
        } else {
            // Unlike getCurrentEduInfo, this check leaves isNetworkAvailable alone, so a failure
            // here never triggers the receiver's automatic retry.
            if (!checkNetWork()) {
                ToastUtils.showLong(resources.getString(R.string.network_error))
                return
            }
            ProgressUtils.show(this)
            launchOnIO { fetchEducationStageList(isClicked) }
        }
    }

    /**
     * 获取科目列表
     */
    internal fun getSubjectList(grade: EducationStage) {
        // Called from CurrentEduInfoSuccessHandler and from the grade dialog; SubjectListLoader
        // performs the fetch and handles its result.
        if (!checkNetWork()) {
            ToastUtils.showLong(resources.getString(R.string.network_error))
            return
        }
        ProgressUtils.show(this)
        launchOnIO { SubjectListLoader(this@EncyclopediaActivity, grade).load() }
    }

    /**
     * 获取当前用户年级信息
     */
    private fun getCurrentEduInfo() {
        // Offline with nothing shown yet gets the full no-network screen; offline with subjects
        // already listed keeps them and only shows a toast.
        if (!NetworkUtils.isConnected()) {
            isNetworkAvailable = false
            if (mAdapter.data.size == 0) {
                showNoNetworkLayout()
            } else {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            }
            return
        }
        ProgressUtils.show(this)
        launchOnIO { CurrentEduInfoLoader(this@EncyclopediaActivity).load() }
    }

    /**
     * 保存年级到远程
     */
    private fun saveEducationStageToRemote(subject: Subject) {
        if (!checkNetWork()) {
            ToastUtils.showLong(resources.getString(R.string.network_error))
            return
        }
        ProgressUtils.show(this)
        // The import alias is required because this private method is also named
        // saveEducationStageToRemote, and an unqualified call would resolve to the member and
        // recurse.
        launchOnIO { saveEducationStageRequest(subject) }
    }

    /**
     * 选择年级弹窗
     */
    internal fun showEducationStageDialog() {
        // currGrade!! throws if the dialog opens before CurrentEduInfoSuccessHandler has stored a
        // current grade.
        SelectGradeDialog(this)
            .setCurrentGrade(currGrade!!)
            .setEducationStageList(mEducationStageList)
            .setConfirmClickListener(object : SelectGradeDialog.OnSelectGradeClickListener {
                override fun onClick(dialog: SelectGradeDialog, closeFromCancel: Boolean, selectGrade: EducationStage) {
                    // closeFromCancel is ignored, so every callback reloads subjects for
                    // selectGrade and then closes the dialog.
                    getSubjectList(selectGrade)
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * 是否有网络连接
     */
    private fun checkNetWork(): Boolean {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.activeNetworkInfo
        return if (info != null) {
            // All three conditions must hold; a null activeNetworkInfo means there is no active
            // network and yields false.
            info.isConnected && info.detailedState == NetworkInfo.DetailedState.CONNECTED && info.isAvailable
        } else {
            false
        }
    }

    /**
     * 显示无网络布局。
     */
    private fun showNoNetworkLayout() {
        // The changes are posted through a Handler on the calling thread's looper and run 10 ms
        // later, not immediately.
        Handler().postDelayed({
            findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.container)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_search)?.setImageResource(R.mipmap.network_error)
            findViewById<TextView>(R.id.tv_retry)?.visibility = View.INVISIBLE
            // Only this layout shows tv_reconnect, whose click opens the system settings screen.
            findViewById<TextView>(R.id.tv_reconnect)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_retry)?.text =
                resources.getString(R.string.retry_search)
            findViewById<TextView>(R.id.tv_empty)?.text =
                resources.getString(R.string.the_network_request_fails)

            recyclerView.visibility = View.GONE

        },10)
    }

    /**
     * 请求接口报错
     */
    internal fun showErrorRemoteLayout() {
        // Uses the same layout as showNoNetworkLayout, but with the server-error image and text,
        // tv_reconnect hidden and tv_empty forced visible.
        Handler().postDelayed({
            findViewById<RelativeLayout>(R.id.layout_empty)?.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.container)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_search)?.setImageResource(R.mipmap.server_error)
            findViewById<TextView>(R.id.tv_retry)?.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_empty)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_reconnect)?.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_empty)?.text =
                resources.getString(R.string.the_server_is_temporarily_unavailable)

            recyclerView.visibility = View.GONE
        },10)
    }

}
