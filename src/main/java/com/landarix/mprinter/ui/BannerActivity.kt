/*
 * Shows the launch screen: it fetches one advertising banner, shows it for a fixed time and then
 * sends the user on after checking storage permissions. onCreate chooses between loading the
 * banner and leaving at once, based on network state. The banner request, the skip button and the
 * countdown all end in gotoMainActivity. That method posts a delayed call to requestPermission,
 * which either opens the next screen or shows AllowPermissionsDialog, whose buttons retry the
 * request or open system settings.
 */
package com.landarix.mprinter.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.blankj.utilcode.util.NetworkUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.IndexBanner
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.dialog.BannerDialog
import com.landarix.mprinter.dialog.permission.AllowPermissionsDialog
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.utils.StatusBarUtils
import com.landarix.mprinter.utils.permission.RxPermissions

import io.reactivex.Observable

import java.util.Arrays

import kotlinx.android.synthetic.main.activity_banner.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用启动页面
 */

class BannerActivity : BaseActivity() {

    /**
     * Set only once a banner is shown; its onFinish leaves the screen, so it is cancelled on skip
     * and in onDestroy.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner)
        //如果不是从桌面启动应用  直接结束该Activity
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                // Finishes only when another activity sits below this one in the task and the
                // intent is the launcher's MAIN action. The task that is already running is left
                // as it was, and no second splash runs.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    finish()
                    return
                }
            }
        }

        StatusBarUtils.immersiveStatusBar(this, null, 0f)
        BannerDialog.FIRST_SHOW = false
        xbanner.setAllowUserScrollable(false)
        // Each banner item is loaded through Glide into its ImageView. The welcome image is the
        // placeholder, and all disk cache levels are kept.
        xbanner.loadImage { banner, model, view, position ->
            val options = RequestOptions()
                .placeholder(R.mipmap.welcome)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            Glide.with(this@BannerActivity)
                .load((model as IndexBanner).imgUrl)
                .apply(options)
                .into(view as ImageView)
        }
        // Items without a jumpUrl ignore clicks. Otherwise the link opens in a web page and this
        // screen finishes, so it is not left behind in the back stack.
        xbanner.setOnItemClickListener { banner, model, view, position ->
            val model = model as IndexBanner
            if (!TextUtils.isEmpty(model.jumpUrl)) {
                startActivity(BackAbleActivity.newIntent(SimpleWebFragment::class.java, SimpleWebFragment.newBundle(model.jumpUrl)))
                finish()
            }
        }
        // Cancelling the timer keeps its onFinish from calling gotoMainActivity a second time.
        // Disabling the button stops repeat taps from posting more permission requests.
        iv_stop.setOnClickListener {
            countDownTimer?.cancel()
            gotoMainActivity(0)
            iv_stop.isEnabled = false
        }
        if (NetworkUtils.isConnected()) {
            loadData()
        } else {
            // With no connection, no banner is fetched and the user moves on after the default
            // 1500 ms.
            gotoMainActivity()
        }
    }

    override fun onResume() {
        super.onResume()
        xbanner.startAutoPlay()
    }

    override fun onStop() {
        super.onStop()
        xbanner.stopAutoPlay()
    }

    /**
     * The request runs on the IO dispatcher, and all view changes switch to Main. A failed status,
     * a null body, an empty imgUrl or any thrown exception all end in gotoMainActivity with its
     * default delay.
     */
    private fun loadData() {
        //获取欢迎页广告图
        launchOnIO {
            try {
                val call = ApiClient.apiService.getIndexBanner()
                val result = call.await()
                if (result.status == Result.SUCCESS) {
                    val data = result.data
                    withContext(Dispatchers.Main) {
                        if (data == null) {
                            iv_stop.visibility = View.GONE
                            gotoMainActivity()
                            return@withContext
                        }
                        if (TextUtils.isEmpty(data.imgUrl)) {
                            iv_stop.visibility = View.GONE
                            gotoMainActivity()
                            return@withContext
                        }
                        //将结果定义成集合保持一致
                        val list = Arrays.asList(data)
                        xbanner.setBannerData(list)
                        iv_stop.visibility = View.VISIBLE
                        imageview.visibility = View.GONE
                        // Duration is list.size × 3000 ms, so one banner gives 3000 ms. Ticks
                        // every 1000 ms do nothing, and onFinish moves on with no further delay.
                        countDownTimer = object : CountDownTimer((list.size * 3000).toLong(), 1000) {
                            override fun onTick(l: Long) {
                            }

                            override fun onFinish() {
                                gotoMainActivity(0)
                            }
                        }
                        countDownTimer?.start()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        gotoMainActivity()
                    }
                    return@launchOnIO
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    gotoMainActivity()
                }
            }
        }
    }

    private var mPermission: String? = null
    private var mApplyPermission: String? = null
    /**
     * The delay comes from the caller: 0 after the skip button or timer, 1500 ms otherwise. The
     * permission texts are set before requestPermission, which reads them when it shows the
     * dialog.
     */
    fun gotoMainActivity(delay: Long = 1500) {
        Handler().postDelayed({
            if (mPermission == null) {
                mPermission = combineName(listOf("存储空间"))
            }
            mApplyPermission = "在设置-应用-印先森-权限中开启存储权限,正常使用印先森功能"
            requestPermission()
        }, delay)
    }

    @SuppressLint("CheckResult")
    private fun requestPermission() {
        // Both storage permissions are asked for together and reported as one combined result.
        // When granted, the saved "app_is_logined" flag (false if absent) picks the next screen.
        RxPermissions(this)
            .requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { permission ->
                if (permission.granted) {
                    if (App.instance.preferences.getBoolean("app_is_logined", false)) {
                        startActivity(Intent(this@BannerActivity, MainActivity::class.java))
                    } else {
                        startActivity(Intent(this@BannerActivity, PlatformSelectorActivity::class.java))
                    }
                    finish()
                } else if (permission.shouldShowRequestPermissionRational) {
                    showAllowPermissionDialog(mPermission ?: "", "0")
                } else {
                    showAllowPermissionDialog(mApplyPermission ?: "", "1")
                }
            }.subscribe()
    }

    private fun showAllowPermissionDialog(permissions: String, type: String) {
        AllowPermissionsDialog(this)
            .setPermissionText(permissions)
            .setDialogType(type)
            .setListener(object : AllowPermissionsDialog.AllowPermissionActionListener {
                override fun onClick(dialog: AllowPermissionsDialog, type: String) {
                    // Type "0" asks for the permissions again. Type "1" opens the application
                    // settings list and then ends the process. Any other type only closes the
                    // dialog.
                    when (type) {
                        "0" ->
                            requestPermission()
                        "1" -> {
                            startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
                            System.exit(0)
                        }
                    }
                    dialog.cancel()
                }
            }).show()
    }

    @SuppressLint("CheckResult")
    private fun combineName(permissions: List<String>): String {
        return Observable.fromIterable(permissions)
            .collectInto(StringBuilder()) { builder, s ->
                if (builder.isEmpty()) {
                    builder.append(s)
                } else {
                    builder.append("---")
                    builder.append(s)
                }
            }
            .blockingGet()
            .toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a countdown that is still running, so its onFinish cannot start navigation after
        // the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }
}
