/*
 * Builds the print home screen: it wires its entries to open feature screens through
 * BackAbleActivity, shows the printer connection state on the tv_print label, and starts the
 * Bluetooth and permission flow. The connection label is refreshed in three ways: a ten-second
 * polling loop, a QYAPI state listener registered in onResume, and a direct check at the end of
 * onResume. All three go through showConnectIcon. Storage permission is requested either at
 * start-up, after the location check passes, or later from onRequestPermissionsResult once a
 * location result arrives. Users who are not logged in see the extra-features block blurred, with
 * a button that leads to platform selection.
 */
package com.landarix.mprinter.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.util.Log

import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.device.DevicesFragment
import com.landarix.mprinter.ui.holidays.ImageListFragment
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.ui.print.LuckyFragment
import com.landarix.mprinter.ui.print.SmallTextFragment
import com.landarix.mprinter.ui.print.Sticker.StickerFragment
import com.landarix.mprinter.ui.print.WebFragment
import com.landarix.mprinter.ui.print.photo.PhotoEditerFragment
import com.landarix.mprinter.ui.print.template.fragment.TemplateBazaarFragment
import com.landarix.mprinter.ui.print.toolbox.ToolsFragment
import com.landarix.mprinter.ui.print.word.WordListFragment
import com.landarix.mprinter.ui.print.wrongbook.WrongBookFragment
import com.landarix.mprinter.utils.PermissionsUtils
import com.landarix.qyapi.BluetoothDeviceState
import com.landarix.qyapi.QYAPI

import jp.wasabeef.blurry.Blurry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Handles clicks for every entry registered in onViewCreated; each id in onClick maps to one
 * target fragment.
 */
class Print2Fragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Request code for the start-up storage permission request; onRequestPermissionsResult
         * matches on it to choose the denial toast.
         */
        private const val REQUEST_CODE_FIRST_WRITER: Int = 546
    }

    private val fragmentList: ArrayList<Fragment> = arrayListOf<Fragment>(
            FirstPrintPageFragment(),
            SecondPrintPageFragment()
    )

    /**
     * The layout must contain every id that onViewCreated and showConnectIcon look up, because
     * requireView().findViewById would otherwise return null into non-null types.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_print2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each of these views routes to onClick; an id added here without a matching branch in
        // onClick does nothing when tapped.
        requireView().findViewById<TextView>(R.id.tv_print).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.edit_paper_strips).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.wrong_subject_book).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.word_printing).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_web_page_print).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_model_market).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_picture_print).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_type_small_text).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tool_box).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_today_distany).setOnClickListener(this)

        //连接状态检测
        launchOnIO {
            // Loops until the coroutine's job is cancelled, re-reading the connected device every
            // 10000 ms; the first check happens only after the first delay, so onResume covers the
            // initial state.
            while (isActive) {
                delay(10000)
                // The UI work is switched to the main thread because showConnectIcon touches views
                // and resources.
                withContext(Dispatchers.Main){
                    // While the fragment is hidden, this tick is skipped rather than the loop
                    // ending, so polling resumes when the fragment is visible again.
                    if (!isVisible) {
                        return@withContext
                    }
                    val api = QYAPI.getInstance()
                    if (api!!.connectedDevice != null) {
                        // Polling never passes needToast as true, so a disconnect found this way
                        // changes the label silently.
                        showConnectIcon(true, false)
                    } else {
                        showConnectIcon(false, false)
                    }
                }
            }
        }


        launchOnIO {
            // Waits one second before running the Bluetooth and permission steps.
            delay(1000)
            val api = QYAPI.getInstance()
            if (api!!.isBluetoothEnable) {
                // Storage permission is asked here only when the location check passes. The
                // REQUEST_LOCATION branch of onRequestPermissionsResult makes the same storage
                // request with the same code.
                if (PermissionsUtils.checkLocationPermission(this@Print2Fragment)) {
                    PermissionsUtils.checkWriteStoragePermission(this@Print2Fragment, REQUEST_CODE_FIRST_WRITER)

                }
            } else {
                val qyapi = QYAPI.getInstance()
                // When Bluetooth is off, it is only switched on. The permission checks are not run
                // in this branch.
                qyapi.openBluetooth()
            }

        }
        // The holiday icon is hidden, yet it still gets a click listener that opens
        // ImageListFragment if it is shown again.
        requireView().findViewById<ImageView>(R.id.icon_holiday).visibility=View.GONE
        requireView().findViewById<ImageView>(R.id.icon_holiday).setOnClickListener{
            startActivity(
                    BackAbleActivity.newIntent(
                            ImageListFragment::class.java
                    )
            )
        }
        //登录
        val isLogin :Boolean = App.instance.preferences["app_is_logined",false]!!
        if (isLogin){
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).visibility =View.GONE

        }else{
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).visibility =View.VISIBLE
            // The blur runs 150 ms later through a Handler on the main thread, after onViewCreated
            // has returned. It relies on context and requireView() still being valid at that
            // point.
            Handler().postDelayed({
                Blurry.with(context).radius(25).sampling(2).onto(requireView().findViewById<LinearLayout>(R.id.print_more_layout))
            }, 150)
            // After PlatformSelectorActivity is started, finish() is called. In this branch,
            // leaving the screen for login closes the current one.
            requireView().findViewById<RelativeLayout>(R.id.login_in_more_btn).setOnClickListener {
                startActivity(Intent(activity, PlatformSelectorActivity::class.java))
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val api = QYAPI.getInstance()
        //监听打印机状态
        api!!.setBluetoothDeviceStateListener(object : QYAPI.BluetoothDeviceStateListener {
            override fun onBluetoothStateChanged(state: Int) {
                // Callbacks that arrive after the fragment has been detached are dropped. The UI
                // block would call requireView() and resources, which need an attached fragment.
                if (!isAdded) return
                launchOnUI {
                    Log.i(QYAPI.TAG, "=====================Bluetooth State=========================")
                    var status: String = ""
                    if (state == BluetoothDeviceState.CONNECTED) {
                        status = "CONNECTED"
                        showConnectIcon(true, false)
                    } else if (state == BluetoothDeviceState.CONNECTED_ERROR) {
                        status = "CONNECTED_ERROR"
                        // Only CONNECTED_ERROR and DISCONNECTED pass needToast as true, so these
                        // are the only states that can show the toast.
                        showConnectIcon(false, true)
                    } else if (state == BluetoothDeviceState.DISCONNECTED) {
                        status = "DISCONNECTED"
                        showConnectIcon(false, true)
                    } else if (state == BluetoothDeviceState.DISCOVERY_FINISHED) {
                        status = "DISCOVERY_FINISHED"
                    } else if (state == BluetoothDeviceState.DISCOVERY_STARTED) {
                        status = "DISCOVERY_STARTED"
                    }

                    Log.i(QYAPI.TAG, "" + status)
                    Log.i(QYAPI.TAG, "=====================End=========================")
                }
            }

        })
        // Sets the label at once on resume instead of waiting for the first poll or a state
        // callback.
        if (api.connectedDevice != null) {
            showConnectIcon(true, false)
        } else {
            showConnectIcon(false, false)
        }
    }

    override fun onPause() {
        super.onPause()
    }


    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tv_print -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                DevicesFragment::class.java
                        )
                )
            }
            R.id.edit_paper_strips -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                StickerFragment::class.java
                        )
                )

            }
            R.id.wrong_subject_book -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                WrongBookFragment::class.java
                        )
                )
            }
            R.id.word_printing ->{
                // Opens the photo editor directly only when the photopicker library's storage
                // check returns true. The requestCode 3 branch of onRequestPermissionsResult opens
                // the same screen once that permission is granted.
                if (me.iwf.photopicker.utils.PermissionsUtils.checkWriteStoragePermission(this)) {
                    startActivity(
                            BackAbleActivity.newIntent(
                                    PhotoEditerFragment::class.java
                            )
                    )
                }
            }
            R.id.tv_web_page_print ->{
                startActivity(
                        BackAbleActivity.newIntent(
                                WebFragment::class.java
                        )
                )
            }
            R.id.tv_model_market ->{
                startActivity(
                        BackAbleActivity.newIntent(
                                TemplateBazaarFragment::class.java
                        )
                )
            }
            R.id.tv_picture_print -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                LuckyFragment::class.java
                        )
                )
            }
            R.id.tv_type_small_text -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                SmallTextFragment::class.java
                        )
                )
            }

            R.id.tv_tool_box -> {
                startActivity(
                        BackAbleActivity.newIntent(
                                ToolsFragment::class.java
                        )
                )
            }

            R.id.tv_today_distany ->{
                startActivity(
                        BackAbleActivity.newIntent(
                                WordListFragment::class.java
                        )
                )
            }
        }
    }

    //显示当前连接状态
    fun showConnectIcon(isConnect :Boolean, needToast :Boolean){
        if (isConnect) {
            val drawable = resources.getDrawable(R.mipmap.connected)
            requireView().findViewById<TextView>(R.id.tv_print).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)
            requireView().findViewById<TextView>(R.id.tv_print).text = resources.getString(R.string.print_connected)
        } else {
            val drawable = resources.getDrawable(R.mipmap.unconnected)
            requireView().findViewById<TextView>(R.id.tv_print).setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null)
            requireView().findViewById<TextView>(R.id.tv_print).text = resources.getString(R.string.print_unconnected)
            if (needToast){
                Toast.makeText(context, R.string.device_delect_success, Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denial of the start-up storage request shows a long toast. When the request is granted,
        // nothing else happens.
        if (requestCode == REQUEST_CODE_FIRST_WRITER) {
            // Request for external storage permission.
            if (!PermissionsUtils.verifyPermissions(grantResults)) {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
            }
        } else if (requestCode == 3) {
            // Every entry in grantResults must pass verifyPermissions before PhotoEditerFragment
            // is opened; otherwise the same settings toast as above is shown.
            if (PermissionsUtils.verifyPermissions(grantResults)) {
                startActivity(
                        BackAbleActivity.newIntent(
                                PhotoEditerFragment::class.java
                        )
                )
            } else {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
            }
        } else if (requestCode == PermissionsUtils.REQUEST_LOCATION) {
            // The storage request is made again after any location result, whether or not location
            // was granted.
            PermissionsUtils.checkWriteStoragePermission(this@Print2Fragment, REQUEST_CODE_FIRST_WRITER)
        }
    }

}
