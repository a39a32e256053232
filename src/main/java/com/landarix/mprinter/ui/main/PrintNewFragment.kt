/*
 * Builds the print home screen: a set of feature buttons and tiles, a two-page pager of child
 * fragments, and a print button whose icon and text show whether a Bluetooth printer is connected.
 * When the view is created it starts several background jobs (connection-icon polling, a delayed
 * Bluetooth and permission check, push setup for Chinese, holiday loading). It then shows either
 * the feature list for logged-in users or a login entry for everyone else. Guide overlays run one
 * per view creation, and each records a preference flag so the next one shows on a later visit.
 * Permission results form a chain in which a location result leads on to a storage request.
 */
package com.landarix.mprinter.ui.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.extensions.sendEventToMob
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.device.DevicesFragment
import com.landarix.mprinter.ui.encyclopedia.EncyclopediaActivity
import com.landarix.mprinter.ui.holidays.ImageListFragment
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.ui.management.MyQuestionFragment
import com.landarix.mprinter.ui.print.LuckyFragment
import com.landarix.mprinter.ui.print.PrintTypeActivity
import com.landarix.mprinter.ui.print.Sticker.StickerFragment
import com.landarix.mprinter.ui.print.WebFragment
import com.landarix.mprinter.ui.print.photo.PhotoEditerFragment
import com.landarix.mprinter.ui.print.template.fragment.TemplateBazaarFragment
import com.landarix.mprinter.ui.print.toolbox.ToolsFragment
import com.landarix.mprinter.ui.print.word.WordListFragment
import com.landarix.mprinter.ui.print.wrongbook.WrongBookFragment
import com.landarix.mprinter.utils.AppLanguageHelper
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.qyapi.QYAPI

import java.util.Locale

import kotlinx.coroutines.delay

import top.limuyang2.customldialog.IOSMsgDialog

import tourguide.tourguide.TourGuide

class PrintNewFragment : BaseFragment(), View.OnClickListener {

    /**
     * Assigned in initGuide from the result of playOn, and read only in that guide's overlay click
     * listener, so it is set before the first tap can reach it.
     */
    lateinit var tourGuideSourch: TourGuide
    /**
     * Shared by initGuide2 and initGuide3; whichever guide ran last owns it, and its overlay's
     * cleanUp acts on that guide.
     */
    lateinit var tourGuideEncyclopedias: TourGuide
    //轮播图获取集合
   private  val fragmentList = arrayListOf<Fragment>(FirstPrintPageFragment(), SecondPrintPageFragment())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passes attachToRoot false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_print_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_print).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.true_subject_encyclopedia_btn).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.search_for_questions_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.word_printing).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_web_page_print).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_model_market).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_picture_print).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_edit_paper).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tool_box).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.my_question_btn).setOnClickListener(this)
        // The pager draws its pages from fragmentList, so it has exactly two pages. The adapter
        // uses childFragmentManager, which makes those pages children of this fragment rather than
        // of the activity.
        requireView().findViewById<ViewPager>(R.id.vp_print_page).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int) = fragmentList[position]
            override fun getCount() = fragmentList.size
        }
        launchOnIO { pollConnectIcon(this@PrintNewFragment) }

        // After a short delay, open Bluetooth or ask for location and storage permissions
        launchOnIO {
            // Waits one second after view creation before touching Bluetooth state or prompting
            // for permissions. When Bluetooth is on, the storage check runs here only if location
            // permission is already held; otherwise the location result continues the chain below.
            delay(1000)
            if (QYAPI.getInstance().isBluetoothEnable) {
                if (PermissionsUtils.checkLocationPermission(this@PrintNewFragment)){
                    PermissionsUtils.checkWriteStoragePermission(this@PrintNewFragment,REQUEST_CODE_FIRST_WRITER)
                }
            } else {
                // With Bluetooth off, this block only asks to turn it on and makes no permission
                // request of its own.
                QYAPI.getInstance().openBluetooth()
            }
        }

        //在这里做消息推送初始化
        launchOnIO {
            // Compares only the language part of the locale, so any Chinese regional variant such
            // as zh-TW also matches. For other languages no push settings are changed. The push
            // time set lists days 0 to 6, which covers every weekday, with the hour window 8 to
            // 22.
            if (AppLanguageHelper.getSetLanguageLocale(requireContext()).language == Locale.CHINESE.language
            ) {
                JPushInterface.setLatestNotificationNumber(requireContext(), 3)
                JPushInterface.setPushTime(
                    requireContext(), setOf(1, 2, 3, 4, 5, 6, 0),
                    8, 22
                )
            }
        }
        launchOnIO { loadHolidays(this@PrintNewFragment) }
        //图标的点击管理
        requireView().findViewById<ImageView>(R.id.icon_holiday).setOnClickListener {
            startActivity(BackAbleActivity.newIntent(ImageListFragment::class.java))
        }
        // The default is false, so the non-null assertion holds as long as get returns either the
        // stored value or that default.
        val loginCHeckBoolean = App.instance.preferences.get("app_is_logined",false)!!
        if (loginCHeckBoolean){
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ly_list1).visibility = View.VISIBLE
           // Shows at most one guide per view creation, choosing the first one whose flag is still
           // unset. For example, on a first logged-in visit initGuide runs. Tapping its overlay
           // stores PRINTNEWFRAGMENT_SHOWED_GUIDE, so the next visit runs initGuide2, and after
           // that MainFragment's guide runs. That last branch requires this fragment's parent to
           // be a MainFragment.
           if( !App.instance.preferences.getBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE",false)){
               initGuide()
           }else if (!App.instance.preferences.getBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1",false)){
               initGuide2()
           }else if (!App.instance.preferences.getBoolean("MAIN_RBMATERAL_SHOWED_GUIDE_3",false)){
               (parentFragment as MainFragment).initGuide()
           }
        }else{
            // For logged-out users the feature list is hidden. The login button opens the platform
            // selector and then calls finish.
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ly_list1).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).setOnClickListener {
                startActivity(Intent(activity,PlatformSelectorActivity::class.java))
                finish()
            }
        }
    }
    /**
     * Points the guide at the search-for-questions label. The flag is written only when the
     * overlay is tapped, so if the user leaves without tapping, the guide shows again next time.
     */
    private fun initGuide() {
        val tourGuideHandler = TourGuide.create(requireActivity()) {
            overlay {
                setOnClickListener(View.OnClickListener {
                    tourGuideSourch.cleanUp()
                    App.instance.preferences.edit().putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE", true).apply()
                })
            }
        }
        tourGuideSourch = tourGuideHandler.playOn(requireView().findViewById<TextView>(R.id.search_for_questions_tv))
    }

    /**
     * Same pattern as initGuide, but it targets the encyclopedia button and stores
     * PRINTNEWFRAGMENT_SHOWED_GUIDE_1 on tap.
     */
    fun initGuide2(){
        val tourGuideHandler = TourGuide.create(requireActivity()) {
            overlay {
                setOnClickListener(View.OnClickListener {
                    tourGuideEncyclopedias.cleanUp()
                    App.instance.preferences.edit().putBoolean("PRINTNEWFRAGMENT_SHOWED_GUIDE_1", true).apply()
                })
            }
        }
        tourGuideEncyclopedias = tourGuideHandler.playOn(requireView().findViewById<RelativeLayout>(R.id.true_subject_encyclopedia_btn))
    }
    /**
     * Targets the my-question button. Unlike the other two guides, it writes no preference flag,
     * so nothing records that it was shown.
     */
    private fun initGuide3() {
        val tourGuideHandler = TourGuide.create(requireActivity()) {
            overlay {
                setOnClickListener(View.OnClickListener {
                    tourGuideEncyclopedias.cleanUp()
                })
            }
        }
        tourGuideEncyclopedias = tourGuideHandler.playOn(requireView().findViewById<RelativeLayout>(R.id.my_question_btn))
    }

    /**
     * Registers the listener again on every resume. The callback ignores its arguments and reads
     * connectedDevice again. It hops to the UI thread through activity, so callbacks that arrive
     * while the fragment has no activity are dropped.
     */
    override fun onResume() {
        super.onResume()
        QYAPI.getInstance().setBluetoothDeviceStateListener {
            activity?.runOnUiThread {
                showConnectIcon(QYAPI.getInstance().connectedDevice != null, false)
            }
        }
        // Sets the icon from the current connection right away instead of waiting for the next
        // listener callback.
        if (QYAPI.getInstance().connectedDevice != null) {
            showConnectIcon(true, false)
        } else {
            showConnectIcon(false, false)
        }
    }
    /**
     * Returns early when the fragment is not added, because resources and requireView are not
     * usable then. The error flag only matters when disconnected: a toast appears only when
     * isConnected is false and error is true. Both calls in this file pass false for error.
     */
    fun showConnectIcon(isConnected: Boolean, error: Boolean) {
        if (!isAdded) {
            return
        }
        if (isConnected) {
            val drawable = resources.getDrawable(R.mipmap.connected)
            requireView().findViewById<TextView>(R.id.tv_print).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            requireView().findViewById<TextView>(R.id.tv_print).text = resources.getString(R.string.print_connected)
        } else {
            val drawable = resources.getDrawable(R.mipmap.unconnected)
            requireView().findViewById<TextView>(R.id.tv_print).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            requireView().findViewById<TextView>(R.id.tv_print).text = resources.getString(R.string.print_unconnected)

            if (error) {
                Toast.makeText(context, R.string.device_delect_success, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. A null view or an id not listed here does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_print -> startActivity(BackAbleActivity.newIntent(DevicesFragment::class.java))
            // In English the user first confirms in a dialog that cannot be dismissed by tapping
            // outside it. The negative button's listener is empty. The positive button opens the
            // question search and sends "ac_main_san". In other languages it opens directly and
            // the event is sent even when activity is null.
            R.id.search_for_questions_btn -> {
                val language = AppLanguageHelper.getSetLanguageLocale(requireContext()).language
                if (language == Locale.ENGLISH.language) {
                    IOSMsgDialog.init(childFragmentManager).setTitle("")
                        .setMessage(resources.getString(R.string.current_language_is_english_version))
                        .setNegativeButton(
                            resources.getString(R.string.leave_temporarily),
                            View.OnClickListener { },
                            Color.RED
                        )
                        .setPositiveButton(
                            resources.getString(R.string.look_first),
                            View.OnClickListener {
                                activity?.let { PrintTypeActivity.start(it) }
                                "ac_main_san".sendEventToMob() })
                        .setCancelableOutside(false)
                        .show()
                } else {
                    activity?.apply {
                        PrintTypeActivity.start(this)
                    }
                    "ac_main_san".sendEventToMob()
                }
            }
            // Same confirmation flow as the search button. Here the non-English branch sends
            // "ac_main_encyclopedia" only when a context is present, because the event call sits
            // inside the apply block.
            R.id.true_subject_encyclopedia_btn -> {
                val language = AppLanguageHelper.getSetLanguageLocale(requireContext()).language
                if (language == Locale.ENGLISH.language) {
                    IOSMsgDialog.init(childFragmentManager).setTitle("")
                        .setMessage(resources.getString(R.string.current_language_is_english_version))
                        .setNegativeButton(
                            resources.getString(R.string.leave_temporarily),
                            View.OnClickListener { },
                            Color.RED
                        )
                        .setPositiveButton(
                            resources.getString(R.string.look_first),
                            View.OnClickListener {
                                context?.also {
                                    EncyclopediaActivity.start(it)
                                }
                                "ac_main_encyclopedia".sendEventToMob()
                            })
                        .setCancelableOutside(false)
                        .show()
                } else {
                    context?.apply {
                        EncyclopediaActivity.start(this)
                        "ac_main_encyclopedia".sendEventToMob()
                    }
                }
            }
            R.id.word_printing-> startActivity(BackAbleActivity.newIntent(WordListFragment::class.java))
            R.id.tv_web_page_print -> startActivity(BackAbleActivity.newIntent(WebFragment::class.java))
            R.id.tv_model_market ->
                startActivity(BackAbleActivity.newIntent(TemplateBazaarFragment::class.java))
            R.id.tv_picture_print ->{
                // Uses the photo picker library's own permission check. When it returns false
                // nothing opens here. Request code 3 in onRequestPermissionsResult opens the same
                // editor once permission is granted.
                if(me.iwf.photopicker.utils.PermissionsUtils.checkWriteStoragePermission(this)){
                    startActivity(BackAbleActivity.newIntent(PhotoEditerFragment::class.java))
                }
            }
            R.id.tv_tool_box -> startActivity(BackAbleActivity.newIntent(ToolsFragment::class.java))
            R.id.tv_edit_paper -> startActivity(BackAbleActivity.newIntent(StickerFragment::class.java))
            R.id.my_question_btn -> startActivity(BackAbleActivity.newIntent(MyQuestionFragment::class.java))
        }
    }
    //照片编辑器动态权限申请回调函数
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Handles three request codes. Code 3 opens the photo editor when granted and shows a long
    // toast pointing to the storage permission in system settings when denied.
    // REQUEST_CODE_FIRST_WRITER only shows that toast on denial. REQUEST_LOCATION moves on to the
    // storage request.
    if(requestCode== 3) {
        if (PermissionsUtils.verifyPermissions(grantResults)) { // 有权限，去查找照片，打开图片选择
            startActivity(BackAbleActivity.newIntent(PhotoEditerFragment::class.java))
        } else {                                                                      // 没授权
            ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
        }
    }else if (requestCode== REQUEST_CODE_FIRST_WRITER) {
        if (!PermissionsUtils.verifyPermissions(grantResults)) { // 没授权
            ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
        }
    }else if (requestCode== PermissionsUtils.REQUEST_LOCATION){
            // Requests storage whether or not location was granted, using
            // REQUEST_CODE_FIRST_WRITER so the outcome lands in the branch above.
            PermissionsUtils.checkWriteStoragePermission(this,REQUEST_CODE_FIRST_WRITER)
        }
    }
    companion object {
        /**
         * Tags the storage request made by the startup check and by the location result, keeping
         * it apart from code 3, which opens the photo editor.
         */
        private const val REQUEST_CODE_FIRST_WRITER= 546
    }
}


/**
 * First pager page; its tile opens the wrong-question book screen.
 */
class FirstPrintPageFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflating with a null parent means the root view's layout parameters from the XML are
        // not applied.
        return inflater.inflate(R.layout.fragment_print_new_first,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RelativeLayout>(R.id.wrong_subject_book).setOnClickListener {
            startActivity(BackAbleActivity.newIntent(WrongBookFragment::class.java))
        }
    }
}

/**
 * Second pager page; its tile opens LuckyFragment.
 */
class SecondPrintPageFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Uses a null parent like the first page, so the root layout parameters from the XML are
        // dropped here as well.
        return inflater.inflate(R.layout.fragment_print_new_second,null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RelativeLayout>(R.id.today_distany).setOnClickListener {
            startActivity(BackAbleActivity.newIntent(LuckyFragment::class.java))
        }
    }
}
