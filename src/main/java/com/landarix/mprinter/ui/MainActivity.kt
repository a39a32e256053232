/*
 * Hosts the main fragment and wires the printer callbacks to the UI: device warnings open or close
 * a shared warning dialog, and a successful print shows a toast. On a networked first launch it
 * checks for an app update and fetches a promotional banner. It also watches the stored connection
 * preference and uploads device and ROM details whenever that value changes while the network is
 * up. The observer is registered in onCreate and must be removed in onDestroy, because it is not
 * tied to the activity lifecycle.
 */
package com.landarix.mprinter.ui

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.blankj.utilcode.util.FragmentUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.DEVICE_MAC
import com.landarix.qyapi.QYAPI.FIRMWARE_NUMBER
import com.landarix.mprinter.R
import com.landarix.mprinter.USER_CONNECTED
import com.landarix.mprinter.USER_MILEAGE
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.BannerDialog
import com.landarix.mprinter.dialog.MessageDialog
import com.landarix.mprinter.extensions.asLiveData
import com.landarix.mprinter.ui.main.MainFragment
import com.landarix.mprinter.utils.RomUtils
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.mprinter.utils.UpdateAppHttpManager
import com.landarix.qyapi.DeviceState
import com.landarix.qyapi.PrintState
import com.landarix.qyapi.PrinterService
import com.landarix.qyapi.QYAPI
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import com.vector.update_app.utils.AppUpdateUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Window for the double back-press exit, in milliseconds; onBackPressed compares the gap
     * between presses against it.
     */
    val WAIT_TIME = 2000L
    /**
     * Time of the last back press that showed the exit hint; zero until the first press.
     */
    var TOUCH_TIME: Long = 0
    /**
     * A new instance is built with every activity, but onCreate only adds it when the fragment
     * manager holds no MainFragment yet.
     */
    var main = MainFragment()
    /**
     * Reacts to each change of the connection preference by uploading device info, but only while
     * a network connection is present; changes made while offline are not queued.
     */
    val observer = object : Observer<Boolean> {
        override fun onChanged(b: Boolean?) {
            if (NetworkUtils.isConnected()) {
                updateInfo(b!!)
            }
        }
    }

    /**
     * Lazy so the preferences are read only once the activity has a context; it yields false until
     * the key is stored.
     */
    private val connectPreference: LiveData<Boolean> by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
            .asLiveData<Boolean>(USER_CONNECTED, Boolean::class.java, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        StatusBarUtils.immersiveStatusBar(this, null, 0F)
        // add main fragment
        if (FragmentUtils.findFragment(supportFragmentManager, MainFragment::class.java) == null) {
            FragmentUtils.add(supportFragmentManager, main, R.id.fl_container)
        }
        // check for app update and show banner once if network connected
        if (NetworkUtils.isConnected()) {
            // FIRST_SHOW is a static flag, so once it is set, a recreated or reopened activity in
            // the same process skips both the update check and the banner. It is set as soon as
            // both requests are started, not when they succeed, so a failed request is not
            // retried.
            if (!BannerDialog.FIRST_SHOW) {
                updateApp()
                getBanner()
                BannerDialog.FIRST_SHOW = true
            }
        }

        // observeForever is not bound to the lifecycle, which is why onDestroy has to remove this
        // observer by hand.
        connectPreference.observeForever(observer)

        QYAPI.getInstance()
            .setDeviceStateListener(object : QYAPI.DeviceStateListener {
                override fun onDeviceWarnning(i: Int) {
                    // Device callbacks can arrive while the activity is closing, and showing a
                    // dialog then would fail, so they are dropped.
                    if (isFinishing) return
                    try {
                        // Codes that match no branch below are ignored. Branches that clear a
                        // state hide the warning dialog, and branches that report a problem show
                        // it with a localized title, message and confirm label.
                        if (i == DeviceState.COVER_CLOSED) {
                            MessageDialog.hideWarningDialog()
                            // After the cover closes, the paper state is requested again from
                            // PrinterService.
                            PrinterService.getPaperState(this@MainActivity)
                        } else if (i == DeviceState.COVER_OPENING) {
                            val title =
                                resources.getString(R.string.tip_cover_opening_title)
                            val message =
                                resources.getString(R.string.tip_cover_opening_message)
                            val confirm = resources.getString(R.string.tip_confirm)
                            MessageDialog.showWarningDialog(title, message, confirm)
                        } else if (i == DeviceState.PAPER_HAVE) {
                            MessageDialog.hideWarningDialog()
                            // Only the two paper codes are saved to App.paperState; the cover,
                            // energy and heat codes leave it as it was.
                            App.instance.paperState = i
                        } else if (i == DeviceState.PAPER_LACK) {
                            val title =
                                resources.getString(R.string.tip_lack_paper_title)
                            val message =
                                resources.getString(R.string.tip_lack_paper_message)
                            val confirm = resources.getString(R.string.tip_confirm)
                            MessageDialog.showWarningDialog(title, message, confirm)
                            App.instance.paperState = i
                        } else if (i == DeviceState.ENERGY_LOW_10) {
                            val title =
                                resources.getString(R.string.tip_energy_low_10_title)
                            val message =
                                resources.getString(R.string.tip_energy_low_10_message)
                            val confirm = resources.getString(R.string.tip_confirm)
                            MessageDialog.showWarningDialog(title, message, confirm)
                        } else if (i == DeviceState.ENERGY_LOW_5) {
                            val title =
                                resources.getString(R.string.tip_energy_low_5_title)
                            val message =
                                resources.getString(R.string.tip_energy_low_5_message)
                            val confirm = resources.getString(R.string.tip_confirm)
                            MessageDialog.showWarningDialog(title, message, confirm)
                        } else if (i == DeviceState.PRINTER_NORMAL) {
                            MessageDialog.hideWarningDialog()
                        } else if (i == DeviceState.PRINTER_HOT) {
                            val title =
                                resources.getString(R.string.tip_hot_title)
                            val message =
                                resources.getString(R.string.tip_hot_message)
                            val confirm = resources.getString(R.string.tip_confirm)
                            MessageDialog.showWarningDialog(title, message, confirm)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

        QYAPI.getInstance().setPrintStateListener(object : QYAPI.PrintStateListener {
            override fun onStateChanged(i: Int) {
                // Every print state except SUCCESS is ignored here.
                if (i == PrintState.SUCCESS) {
                    ToastUtils.showLong(R.string.print_success)
                }
            }

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this the observer keeps a reference to the destroyed activity and keeps starting
        // uploads after it is gone.
        connectPreference.removeObserver(observer)
    }

    private fun updateInfo(isConnected: Boolean) {
        // GlobalScope is not cancelled when the activity is destroyed, so an upload that has
        // started finishes on the IO dispatcher. Any failure, network or device, is only printed.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val rom = RomUtils.getRom()
                val deviceInfo = QYAPI.getInstance().getDeviceInfo(null)
                // The arguments are the ROM name and version joined by a space, the firmware
                // version, the connection flag, two empty strings, the stored MAC (empty if never
                // saved), the device number and the stored mileage (0 if never saved).
                val await =
                    ApiClient.apiService.uploadDeviceInfo(
                        "${rom.romName} ${rom.romVersion}",
                        deviceInfo.firmwareVersion,
                        isConnected,
                        "",
                        "",
                        PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                            .getString(DEVICE_MAC, ""),
                        deviceInfo.deviceNumber,
                        PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                            .getFloat(USER_MILEAGE, 0F)
                    ).await()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onBackPressed() {
        // For example, presses at 5000 ms and 6500 ms are 1500 ms apart, which is under 2000, so
        // the activity finishes. A second press at 7500 ms instead shows the hint again and
        // restarts the window.
        if (System.currentTimeMillis() - this.TOUCH_TIME < this.WAIT_TIME) {
            finish()
        } else {
            this.TOUCH_TIME = System.currentTimeMillis()
            Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends a GET to the appInfo endpoint with the stored firmware number (default "1.0") and this
     * app's version code. The update library shows its dialog only when the parsed bean reports an
     * update.
     */
    fun updateApp() {
        val params = HashMap<String, String>()
        params["firmwareVersion"] = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(FIRMWARE_NUMBER, "1.0")
        params["versionCode"] = "" + AppUpdateUtils.getVersionCode(this)

        UpdateAppManager.Builder().setActivity(this)
            .setHttpManager(UpdateAppHttpManager())
            .setUpdateUrl(ApiClient.baseUrl + "user/v1/appInfo")
            .handleException { e -> Log.e("UpdateAppManager", Log.getStackTraceString(e)) }
            .setPost(false)
            .setParams(params)
            .setTopPic(R.mipmap.update_app_top_bg)
            .setThemeColor(resources.getColor(R.color.pink))
            .setUpdateDialogFragmentListener { }
            .build()
            .checkNewApp(object : UpdateCallback() {
                // Maps the server's "data" object onto the library's bean. If the JSON is
                // malformed, the exception is logged and an empty bean is returned.
                override fun parseJson(json: String): UpdateAppBean {
                    val bean = UpdateAppBean()
                    try {
                        Log.i("json", json)
                        val data = JSONObject(json).getJSONObject("data")
                        val newversion = data.optString("newVersion")
                        // Integer division turns the size into whole units before the suffix is
                        // added, so a targetSize of 2048000 becomes "2000M" and 1000 becomes "0M".
                        val filesize = (data.optInt("targetSize", 0) / 1024).toString() + "M"
                        // The library expects the strings "Yes" or "No" rather than a boolean, and
                        // isForce is passed through as the constraint flag.
                        bean.setUpdate(if (data.optBoolean("isUpdate", false)) "Yes" else "No")
                            .setNewVersion(newversion)
                            .setApkFileUrl(data.optString("url"))
                            .setConstraint(data.optBoolean("isForce", false))
                            .setUpdateDefDialogTitle(
                                String.format(
                                    resources.getString(R.string.New_Version_Notice),
                                    newversion
                                )
                            )
                            .setUpdateLog(data.optString("updateLog"))
                            .setTargetSize(
                                String.format(
                                    resources.getString(R.string.Memory_of_Package, filesize)
                                )
                            )
                    } catch (e: JSONException) {
                        Log.e("UpdataApp", Log.getStackTraceString(e))
                    }
                    return bean
                }

                override fun hasNewApp(updateApp: UpdateAppBean?, updateAppManager: UpdateAppManager) {
                    // Displays the update dialog that the builder configured above, with its top
                    // image and theme colour.
                    updateAppManager.showDialogFragment()
                }

                override fun onBefore() {}

                override fun onAfter() {}

                override fun noNewApp(error: String?) {}
            })
    }

    private fun getBanner() {
        // Any exception and any non-success status both give the same network error toast. A
        // success with no data or an empty image URL shows nothing.
        launchOnIO {
            try {
                val result = ApiClient.apiService.getAppBanner().await()
                if (result.status == Result.SUCCESS) {
                    val banner = result.data
                    if (banner != null) {
                        // Switches to the main thread because showing the dialog runs a fragment
                        // transaction on supportFragmentManager.
                        withContext(Dispatchers.Main) {
                            if (!TextUtils.isEmpty(banner.imgUrl)) {
                                BannerDialog.init(
                                    supportFragmentManager,
                                    banner.imgUrl,
                                    banner.jumpUrl
                                ).show()
                                Log.i("BannerDialog", "BannerDialog")
                            }
                        }
                    }
                } else {
                    ToastUtils.showShort(R.string.network_error)
                }
            } catch (e: Exception) {
                ToastUtils.showShort(R.string.network_error)
            }
        }
    }
}
