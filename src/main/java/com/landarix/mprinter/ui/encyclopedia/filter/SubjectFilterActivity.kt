/*
 * Hosts a two-tab filter screen for one subject: a chapter tab and an exam-point tab, plus a
 * dialog of filter attributes loaded from the API. start passes the Subject as Gson JSON, and
 * onCreate decodes it, builds the tabs, silently prefetches the attributes and may run a
 * first-launch guide. Tapping the right header shows the dialog, using the cached attribute list
 * or fetching it first. The dialog's chosen values are posted on RxBus as a
 * SelectedSubjectAttrsEvent. fragmentList and mFilterAttributesList are shared across these steps,
 * and the chapter fragment is always at index 0.
 */
package com.landarix.mprinter.ui.encyclopedia.filter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.FilterAttributes
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.Subject
import com.landarix.mprinter.dialog.ExaminationFilterDialog
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BaseActivity
import com.landarix.mprinter.ui.encyclopedia.adpter.BaseFragmentAdapter
import com.landarix.mprinter.ui.encyclopedia.model.SelectedSubjectAttrsEvent
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.mprinter.utils.RxBus
import com.landarix.mprinter.utils.StatusBarUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class SubjectFilterActivity : BaseActivity() {

    companion object {
        private const val SUBJECT = "subject"
        private const val STAGENAME = "stageName"

        /**
         * The subject is sent as a JSON string, so onCreate must decode it with the same Subject
         * class, and stageName becomes the prefix of the title.
         */
        fun start(context: Context, subject: Subject, stageName: String) {
            val intent = Intent(context, SubjectFilterActivity::class.java)
            intent.putExtra(SUBJECT, Gson().toJson(subject))
            intent.putExtra(STAGENAME, stageName)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_filter)
        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        subject = Gson().fromJson<Subject>(intent.getStringExtra(SUBJECT), Subject::class.java)
        mStageName = intent.getStringExtra(STAGENAME)
        // The order matters: initView fills fragmentList before the guide check below indexes it,
        // and initData prefetches with isClick false, so no spinner or dialog appears.
        initView()
        initData()
        initListener()
        //是否显示选择科目引导页
        if (!App.instance.preferences.getBoolean("SUBJECTFILTERACTIVITY_SHOWED_GUIDE", false)) {
            initGuide()
        } else if (!App.instance.preferences.getBoolean("SUBJECTFILTERACTIVITY_SHOWED_GUIDE_1", false)) {
            // The second guide stage: once this screen's own guide has been seen, the chapter
            // fragment at index 0 is flagged to show its guide instead. The cast relies on the
            // order set in initView.
            if (fragmentList.isNotEmpty()) {
                (fragmentList[0] as ChapterFilterFragment).isShowGuide = true
            }
        }
    }

    /**
     * This is assigned from playOn at the end of initGuide. The overlay listener reads it only on
     * a click, after that assignment.
     */
    private lateinit var tourGuide: TourGuide
    /**
     * Highlights ly_right with a custom tooltip below it. The overlay blocks clicks, including
     * clicks through the hole, so only the overlay's own listener dismisses the guide.
     */
    private fun initGuide() {
        val guide = TourGuide.create(this) {
            technique = TourGuide.Technique.CLICK
            toolTip {
                shadow { false }
                val tipsView = LayoutInflater.from(this@SubjectFilterActivity).inflate(R.layout.tips_view2, null)
                val toolTipDescTextView3 = tipsView.findViewById<TextView>(R.id.toolTipDescTextView)
                toolTipDescTextView3.setText(R.string.it_can_be_screened_according_to_the_type)
                setCustomView(tipsView as ViewGroup)
                gravity { Gravity.BOTTOM }
            }
            overlay {
                disableClick { true }
                disableClickThroughHole { true }
                style { Overlay.Style.ROUNDED_RECTANGLE }
                frameBackgroundResource { R.drawable.frame }
                topRightDrawable { R.mipmap.top_right }
                bottomLeftDrawable { R.mipmap.bottom_left }
                onClickListener {
                    View.OnClickListener {
                        // Control passes to the chapter fragment's guide. The shown flag is saved
                        // only if that fragment is added and visible; otherwise this guide plays
                        // again on the next launch.
                        tourGuide.cleanUp()
                        if (fragmentList.isNotEmpty()) {
                            val fragment = fragmentList[0] as ChapterFilterFragment
                            if (fragment.isAdded && !fragment.isHidden){
                                fragment.initGuide()
                                App.instance.preferences.put("SUBJECTFILTERACTIVITY_SHOWED_GUIDE", true) }
                        }
                    }
                }
            }
        }
        val ly_right = findViewById<LinearLayout>(R.id.ly_right)
        tourGuide = guide.playOn(ly_right)
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // The stage name and subject name are joined with no separator. A null subject makes this
        // read "null", just as subjectId becomes the string "null" below.
        tvTitle.text = mStageName + subject?.name

        val lyRight = findViewById<LinearLayout>(R.id.ly_right)
        lyRight.visibility = View.VISIBLE
        val tvRightTitle = findViewById<TextView>(R.id.tv_right_title)
        tvRightTitle.text = resources.getString(R.string.exam_question_filter)

        tabList.add(resources.getString(R.string.chapter_filter))
        tabList.add(resources.getString(R.string.test_sites_filter))
        // Titles and fragments are added in matching order, and both lists go to the adapter, so
        // tab 0 is the chapter filter and tab 1 is the exam-point filter.
        fragmentList.add(ChapterFilterFragment.getInstance(resources.getString(R.string.chapter_filter), subject?.subjectId.toString()))
        fragmentList.add(ExamPointFilterFragment.getInstance(resources.getString(R.string.test_sites_filter), subject?.subjectId.toString()))

        val mViewPager = findViewById<ViewPager>(R.id.mViewPager)
        mViewPager.adapter = BaseFragmentAdapter(supportFragmentManager, fragmentList, tabList)
        val mTabLayout = findViewById<TabLayout>(R.id.mTabLayout)
        mTabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.mViewPager))
    }

    private var subject: Subject? = null
    private var mStageName = ""
    private val tabList = ArrayList<String>()
    internal val fragmentList = ArrayList<Fragment>()

    private fun initData() {
        //请求属性
        getFilterAttributesList(false)
    }


    private fun initListener() {
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { finish() }

        val lyRight = findViewById<LinearLayout>(R.id.ly_right)
        lyRight.setOnClickListener {
            getFilterAttributesList(true)
            "ac_encyclopedia_filter".sendEventToMob()
        }
    }

    /**
     * Empty means not loaded yet. A successful fetch fills the list once, and nothing here clears
     * it, so later taps open the dialog with no network call.
     */
    internal var mFilterAttributesList: ArrayList<FilterAttributes> = ArrayList<FilterAttributes>()
    /**
     * isClick separates a user tap, which shows a spinner and then the dialog, from the silent
     * prefetch. If the user taps while the prefetch is still running, the list is still empty, so
     * a second request starts.
     */
    private fun getFilterAttributesList(isClick: Boolean) {
        //请求属性
        if (mFilterAttributesList.size > 0) {
            showExaminationFilterDialog()
        } else {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.showLong(resources.getString(R.string.network_error))
            } else {
                if (isClick) {
                    ProgressUtils.show(this)
                }
                // The request and handleData2 run on the IO side, and every UI call is switched to
                // Main with withContext.
                launchOnIO {
                    try {
                        val result = ApiClient.apiService.getFilterAttributesList(subject?.subjectId.toString()).await()
                        if (result.status == Result.SUCCESS) {
                            // The cache is replaced off the main thread before switching. Only a
                            // tap opens the dialog; a prefetch just fills the cache.
                            mFilterAttributesList = handleData2(result.data!!) as ArrayList<FilterAttributes>
                            withContext(Dispatchers.Main) {
                                if (isClick) {
                                    showExaminationFilterDialog()
                                    ProgressUtils.dismiss()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                // A server-side failure toasts its message even during the silent
                                // prefetch, but the spinner is dismissed only if it was shown.
                                if (isClick) ProgressUtils.dismiss()
                                ToastUtils.showShort(result.msg)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ApiClient", Log.getStackTraceString(e))
                        withContext(Dispatchers.Main) {
                            // Here dismiss runs whatever isClick is, and every exception gets the
                            // same network-error toast.
                            ProgressUtils.dismiss()
                            ToastUtils.showShort(R.string.network_error)
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays the attributes out as one flat sequence, each header followed by its values, and
     * records positions in that sequence. Example: the first attribute has 3 values, so its header
     * is at 0 and its values at 1–3. The second header is then at 0 + 3 + 1 = 4, and its first
     * value at 5. The list is changed in place and returned.
     */
    internal fun handleData2(list: List<FilterAttributes>): List<FilterAttributes> {
        for (i in list.indices) {
            val attr = list[i]
            attr.subItems = attr.propertyValues
            attr.subItemSize = attr.propertyValues.size
            // Both positions start at -1 and stay there when the attribute has no "全部" value.
            // selectedValues is then left as it came from the server.
            attr.selectedPosition = -1
            attr.originalPosition = -1
            if (i == 0) {
                attr.parentPosition = 0
            } else {
                // This depends on the previous attribute's subItemSize being set in an earlier
                // pass of this loop, so the list must be walked in order.
                attr.parentPosition = list[i - 1].parentPosition + list[i - 1].subItemSize + 1
            }
            for (j in attr.subItems.indices) {
                (attr.subItems[j] as FilterAttributes.Values).run {
                    // The value named "全部" is preselected, and its flat position is stored as both
                    // the current and the original selection. If several values match, the last
                    // one wins.
                    if (propertyValueName == "全部") {
                        isSelected = true
                        attr.selectedValues = propertyValueId
                        attr.selectedPosition = attr.parentPosition + j + 1
                        attr.originalPosition = attr.parentPosition + j + 1
                    }
                }
            }

        }
        return list
    }

    /**
     * Each call creates a new dialog over the shared cached list. The chosen values reach the
     * fragments only through the RxBus event, not through any direct call.
     */
    internal fun showExaminationFilterDialog() {
        ExaminationFilterDialog(this).run {
            setFilterAttributesList(mFilterAttributesList)
            setCompleteSelectAttrListener(object : ExaminationFilterDialog.CompleteSelectAttrListener {
                override fun onClick(valuesStr: String) {
                    RxBus.getInstance().post(SelectedSubjectAttrsEvent(valuesStr))
                }
            })
            showDialog()
        }
    }
}
