/*
 * Builds the printer home screen: it wires each menu entry to a screen opened through
 * BackAbleActivity, and keeps the printer button's icon and label in step with the Bluetooth
 * connection. Three coroutines start when the view is created: one re-checks the connected device
 * every 10 s, one turns Bluetooth on or starts the permission chain, and one shows the holiday
 * icon only when the server returns some material. The connection label is refreshed from three
 * places that all go through showConnectIcon: that polling loop, the state listener registered in
 * onResume, and a direct check right after registering it. Permission results finish the chain
 * that the startup coroutine begins.
 */
package com.landarix.mprinter.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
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

import kotlinx.android.synthetic.main.fragment_print.*
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PrintFragment : BaseFragment(), View.OnClickListener {
    private val fragmentList = arrayListOf<Fragment>(
            FirstPrintPageFragment(),
            SecondPrintPageFragment()
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_print, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_print.setOnClickListener(this)
        edit_paper_strips.setOnClickListener(this)
        wrong_subject_book.setOnClickListener(this)
        word_printing.setOnClickListener(this)
        //网页打印
        tv_web_page_print.setOnClickListener(this)
        //模板市场
        tv_model_market.setOnClickListener(this)
        //图片打印
        tv_picture_print.setOnClickListener(this)
        //文本打印
        tv_type_small_text.setOnClickListener(this)
        //工具箱
        tv_tool_box.setOnClickListener(this)
        //50天计划
        tv_today_distany.setOnClickListener(this)

        // Polls every 10 s as a fallback to the state listener, and only while the coroutine stays
        // active. The UI work switches to Main, and is skipped while the fragment is hidden.
        // Polling passes needToast as false, so a device that stays disconnected never toasts
        // every cycle.
        launchOnIO {
            while (isActive) {
                delay(10000)
                withContext(Main) {
                    if (this@PrintFragment.isVisible) {
                        if (QYAPI.getInstance().connectedDevice != null) {
                            showConnectIcon(true, false)
                        } else {
                            showConnectIcon(false, false)
                        }
                    }
                }
            }
        }

        // Waits 1 s after the view is created. If Bluetooth is disabled, openBluetooth() is called.
        // Otherwise storage is only requested here when location is already granted. If location
        // is not yet granted, the chain continues in onRequestPermissionsResult under
        // REQUEST_LOCATION.
        launchOnIO {
            //请求一下打开蓝牙
            delay(1000)
            if (!QYAPI.getInstance().isBluetoothEnable) {
                QYAPI.getInstance().openBluetooth()
            } else {
                //请求读写权限
                if (PermissionsUtils.checkLocationPermission(this@PrintFragment)) PermissionsUtils.checkWriteStoragePermission(this@PrintFragment, REQUEST_CODE_FIRST_WRITER)
            }
        }

        //请求节日素材，不存在则隐藏图标
        launchOnIO {
            // Any failure in the request or in the UI update is only logged. In that case the
            // holiday icon keeps whatever visibility the layout gives it.
            try {
                val response = ApiClient.apiService.getHolidayList().await()
                val data = response.data
                // Stays true when data is null or every entry's list is empty. For example, two
                // entries with lists of size 0 and 3 set it to false, and the icon is shown.
                var isEmpty = true
                if (data != null) {
                    for (holidayMaterialBean in data) {
                        if (holidayMaterialBean.holidayMaterialList.isNotEmpty()) {
                            isEmpty = false
                        }
                    }
                }
                withContext(Main) {
                    if (isEmpty) {
                        icon_holiday.visibility = View.GONE
                    } else {
                        icon_holiday.visibility = View.VISIBLE
                        // RESOURCE caches the decoded result on disk, so later loads of the same
                        // drawable can skip decoding.
                        val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        Glide.with(icon_holiday).load(R.drawable.welfare_bag).apply(options).into(icon_holiday)
                    }
                }
            } catch (e: Exception) {
                Log.e("ApiClient", Log.getStackTraceString(e))
            }
        }

        icon_holiday.setOnClickListener {
            startActivity(BackAbleActivity.newIntent(ImageListFragment::class.java))
        }

        // The stored login flag decides whether the "more" area is usable. A logged-in user gets
        // no overlay button, while anyone else sees the button over a blurred copy of
        // print_more_layout.
        if (App.instance.preferences["app_is_logined", false]!!) {
            login_in_more_btn.visibility = View.GONE
        } else {
            login_in_more_btn.visibility = View.VISIBLE
            // The blur is deferred by 150 ms through a Handler on the main thread, then drawn over
            // print_more_layout with radius 25 and sampling 2.
            Handler().postDelayed({
                Blurry.with(context)
                    .radius(25)
                    .sampling(2)
                    .onto(print_more_layout)
            }, 150)
            // Tapping starts the platform selector, then calls finish() from BaseFragment.
            login_in_more_btn.setOnClickListener {
                startActivity(Intent(activity, PlatformSelectorActivity::class.java))
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on every resume. Callbacks can arrive after the fragment is
        // detached, so the isAdded check returns early before anything touches resources or views.
        QYAPI.getInstance().setBluetoothDeviceStateListener(object : QYAPI.BluetoothDeviceStateListener {
            override fun onBluetoothStateChanged(state: Int) {
                if (!isAdded) {
                    return
                }
                launchOnUI {
                    Log.i(QYAPI.TAG, "=====================Bluetooth State=========================")
                    var strState = ""
                    // CONNECTED shows the connected icon silently. CONNECTED_ERROR and
                    // DISCONNECTED show the unconnected icon and a toast. The two discovery states
                    // are only logged, and any other state logs an empty string.
                    if (state == BluetoothDeviceState.CONNECTED) {
                        strState = "CONNECTED"
                        showConnectIcon(true, false)
                    } else if (state == BluetoothDeviceState.CONNECTED_ERROR) {
                        strState = "CONNECTED_ERROR"
                        showConnectIcon(false, true)
                    } else if (state == BluetoothDeviceState.DISCONNECTED) {
                        strState = "DISCONNECTED"
                        showConnectIcon(false, true)
                    } else if (state == BluetoothDeviceState.DISCOVERY_FINISHED) {
                        strState = "DISCOVERY_FINISHED"
                    } else if (state == BluetoothDeviceState.DISCOVERY_STARTED) {
                        strState = "DISCOVERY_STARTED"
                    }
                    Log.i(QYAPI.TAG, "" + strState)
                    Log.i(QYAPI.TAG, "=====================End=========================")
                }
            }
        })

        //检测一下设备一下
        if (QYAPI.getInstance().connectedDevice != null) {
            showConnectIcon(true, false)
        } else {
            showConnectIcon(false, false)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_print -> {
                //设备
                startActivity(BackAbleActivity.newIntent(DevicesFragment::class.java))
            }
            R.id.edit_paper_strips -> {
                //贴纸
                startActivity(BackAbleActivity.newIntent(StickerFragment::class.java))
            }
            R.id.wrong_subject_book -> {
                //错题本
                startActivity(BackAbleActivity.newIntent(WrongBookFragment::class.java))
            }
            // The photo editor opens only when this check returns true. When it returns false,
            // this click opens nothing.
            R.id.word_printing -> {
                //图片打印
                if (me.iwf.photopicker.utils.PermissionsUtils.checkWriteStoragePermission(this)) {
                    startActivity(BackAbleActivity.newIntent(PhotoEditerFragment::class.java))
                }
            }
            R.id.tv_web_page_print -> {
                //网页打印
                startActivity(BackAbleActivity.newIntent(WebFragment::class.java))
            }
            R.id.tv_model_market -> {
                //模板市场
                startActivity(BackAbleActivity.newIntent(TemplateBazaarFragment::class.java))
            }
            R.id.tv_picture_print -> {
                //生日
                startActivity(BackAbleActivity.newIntent(LuckyFragment::class.java))
            }
            R.id.tv_type_small_text -> {
                //小票
                startActivity(BackAbleActivity.newIntent(SmallTextFragment::class.java))
            }
            R.id.tv_tool_box -> {
                //工具箱
                startActivity(BackAbleActivity.newIntent(ToolsFragment::class.java))
            }
            R.id.tv_today_distany -> {
                //打字记录
                startActivity(BackAbleActivity.newIntent(WordListFragment::class.java))
            }
        }
    }

    /**
     * Sets both the left compound drawable and the text of tv_print. The toast appears only in the
     * unconnected case with needToast true. For example, a DISCONNECTED callback passes (false,
     * true), giving the unconnected icon, the unconnected text and the toast. The polling loop
     * passes (false, false) and changes only the icon and text.
     */
    fun showConnectIcon(isConnect: Boolean, needToast: Boolean) {
        if (isConnect) {
            val drawable = resources.getDrawable(R.mipmap.connected)
            tv_print.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            tv_print.text = resources.getString(R.string.print_connected)
        } else {
            val drawable = resources.getDrawable(R.mipmap.unconnected)
            tv_print.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            tv_print.text = resources.getString(R.string.print_unconnected)
            if (needToast) Toast.makeText(context, R.string.device_delect_success, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request code 3, a verified grant opens the photo editor, and a refusal shows a long
        // toast pointing the user to the app's permission settings.
        if (requestCode == 3) {
            if (PermissionsUtils.verifyPermissions(grantResults)) {
                startActivity(BackAbleActivity.newIntent(PhotoEditerFragment::class.java))
            } else {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
            }
        } else if (requestCode == REQUEST_CODE_FIRST_WRITER) {
            if (!PermissionsUtils.verifyPermissions(grantResults)) {
                ToastUtils.showLong("在设置-应用-印先森-权限中开启存储空间权限")
            }
        } else if (requestCode == PermissionsUtils.REQUEST_LOCATION) {
            PermissionsUtils.checkWriteStoragePermission(this, REQUEST_CODE_FIRST_WRITER)
        }
    }

    companion object {
        /**
         * Request code for the startup storage request. It must stay different from 3 and from
         * PermissionsUtils.REQUEST_LOCATION so that each result reaches its own branch in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_FIRST_WRITER = 546
    }
}
