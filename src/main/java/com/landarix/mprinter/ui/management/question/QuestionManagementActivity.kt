/*
 * Hosts two record tabs for one subject and moves filter choices to them over RxBus. onCreate
 * builds the tabs and connects the filter button and the ReSearchFilterEvent stream to openFilter,
 * which starts AttributesFilterActivity with that tab's last choice. onActivityResult parses the
 * returned JSON list, stores it for the matching tab and posts that tab's event. A connectivity
 * receiver is registered in onCreate and removed in onDestroy.
 */
package com.landarix.mprinter.ui.management.question

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.landarix.mprinter.R
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.BaseFragmentAdapter
import com.landarix.mprinter.ui.encyclopedia.model.EncyclopediaRecordFilterEvent
import com.landarix.mprinter.ui.encyclopedia.model.NetworkStatusEvent
import com.landarix.mprinter.ui.encyclopedia.model.PhotoRecordFilterEvent
import com.landarix.mprinter.ui.encyclopedia.model.ReSearchFilterEvent
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.StatusBarUtils
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * One subject's saved questions: photo records and collected (encyclopedia) records as two tabs.
 * The top-right filter opens AttributesFilterActivity for the tab shown; its result goes to that
 * tab as PhotoRecordFilterEvent or EncyclopediaRecordFilterEvent. A tab's "search again" button
 * (ReSearchFilterEvent) reopens the filter, and connectivity changes are passed on as
 * NetworkStatusEvent.
 */
class QuestionManagementActivity : BaseActivity() {

    /**
     * From the SUBJECT_ID extra, empty when absent; given to both tabs and to the filter screen.
     */
    private var mSubjectId = ""
    private val fragmentList = ArrayList<Fragment>()
    /**
     * Tab titles, index for index with fragmentList: 0 is photo records and 1 is collected
     * records, and openFilter relies on that order.
     */
    private val tabList = ArrayList<String>()
    private var mViewPager: ViewPager? = null

    /** The last filter chosen per tab, so that the filter screen reopens with it selected. */
    private var mPhotoFilterList = ArrayList<FilterAttributes>()
    private var mEncyclopediaFilterList = ArrayList<FilterAttributes>()

    /**
     * Kept so that onDestroy can unregister the same receiver.
     */
    private var mNetBroadcastReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_management)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        mSubjectId = intent.getStringExtra(SUBJECT_ID) ?: ""
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra(TITLE) ?: ""
        // The right-hand title bar area becomes the filter button.
        findViewById<LinearLayout>(R.id.ly_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right_title).text = resources.getString(R.string.exam_question_filter)

        tabList.add(resources.getString(R.string.title_fragment_picture_record))
        tabList.add(resources.getString(R.string.title_fragment_encyclopedia_record))
        fragmentList.add(PictureRecordFragment.getInstance(tabList[0], mSubjectId))
        fragmentList.add(EncyclopediaRecordFragment.getInstance(tabList[1], mSubjectId))
        mViewPager = findViewById(R.id.mViewPager)
        mViewPager?.adapter = BaseFragmentAdapter(supportFragmentManager, fragmentList, tabList)
        findViewById<TabLayout>(R.id.mTabLayout).setupWithViewPager(mViewPager)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ly_right).setOnClickListener {
            // Elvis binds tighter than ==, so this reads (currentItem ?: 0) == 0. Tab 0 opens the
            // photo filter, tab 1 the other one, and a missing pager counts as tab 0.
            openFilter(mViewPager?.currentItem ?: 0 == 0)
        }

        // isPhoneType true reopens the photo-record filter; false reopens the collected-record
        // one.
        RxBus.getInstance().toObservable(this, ReSearchFilterEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { openFilter(it.isPhoneType) }
            .subscribe()
        registerNetworkReceiver()
    }

    /** isPhoto picks the photo-record filter (exam attributes) or the collected-record one. */
    private fun openFilter(isPhoto: Boolean) {
        // Both filters share REQUEST_FILTER; when the result comes back, the result code, not the
        // request code, tells them apart.
        if (isPhoto) {
            AttributesFilterActivity.start(this, resources.getString(R.string.title_fragment_picture_record),
                mSubjectId, mPhotoFilterList, REQUEST_FILTER)
        } else {
            AttributesFilterActivity.start(this, resources.getString(R.string.title_fragment_encyclopedia_record),
                mSubjectId, mEncyclopediaFilterList, REQUEST_FILTER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No data, such as a cancel without a result, leaves both stored filters as they were.
        if (requestCode != REQUEST_FILTER || data == null) return
        val json = data.getBundleExtra(AttributesFilterActivity.TAG)?.getString(AttributesFilterActivity.ATTRIBUTES_EXTRA) ?: return
        // The TypeToken supplies the generic list type, which Gson could not learn from the erased
        // ArrayList class.
        val list: ArrayList<FilterAttributes> = Gson().fromJson(json, object : TypeToken<ArrayList<FilterAttributes>>() {}.type)
        // Other result codes parse the list but change nothing.
        when (resultCode) {
            AttributesFilterActivity.RESULT_EXAM_OK -> {
                // Replaces the stored choice so that the next openFilter for this tab preselects
                // it.
                mPhotoFilterList = list
                RxBus.getInstance().post(PhotoRecordFilterEvent(list))
            }
            AttributesFilterActivity.RESULT_ENCYCLOPEDIA_OK -> {
                mEncyclopediaFilterList = list
                RxBus.getInstance().post(EncyclopediaRecordFilterEvent(list))
            }
        }
    }

    private fun registerNetworkReceiver() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        mNetBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                // Only gaining a connection is reported; losing one posts nothing. The
                // connectivity broadcast is sticky, so registering delivers the current state at
                // once, and a device that is already connected posts an event immediately.
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION && NetworkUtils.isConnected()) {
                    RxBus.getInstance().post(NetworkStatusEvent(true))
                }
            }
        }
        registerReceiver(mNetBroadcastReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registerReceiver call in onCreate.
        mNetBroadcastReceiver?.let { unregisterReceiver(it) }
    }

    companion object {
        private const val SUBJECT_ID = "SUBJECT_ID"
        private const val TITLE = "TITLE"
        /**
         * One request code serves both filters; see openFilter.
         */
        private const val REQUEST_FILTER = 100

        fun start(context: Context, subjectId: String, title: String) {
            val intent = Intent(context, QuestionManagementActivity::class.java)
            intent.putExtra(SUBJECT_ID, subjectId)
            intent.putExtra(TITLE, title)
            context.startActivity(intent)
        }
    }
}
