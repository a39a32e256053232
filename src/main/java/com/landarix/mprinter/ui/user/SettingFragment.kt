/*
 * Settings screen that shows the cache size, clears the cache on a worker thread, opens the about
 * page and, for a logged-in user, logs out after a confirmation dialog. When online, logout first
 * calls the server on the IO dispatcher and then moves to the main thread. When offline, it skips
 * the server. Both paths end the same way: disconnect any printer, set the stored login flag to
 * false and restart at the platform selector in a fresh task. The cache size label is refreshed on
 * every resume and again after a clear.
 */
package com.landarix.mprinter.ui.user

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.allen.library.SuperTextView
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.landarix.mprinter.App
import com.landarix.mprinter.R
import com.landarix.mprinter.api.ApiClient
import com.landarix.mprinter.api.responder.Result
import com.landarix.mprinter.api.responder.UserInfo
import com.landarix.mprinter.extensions.get
import com.landarix.mprinter.extensions.put
import com.landarix.mprinter.ui.BackAbleActivity
import com.landarix.mprinter.ui.BaseFragment
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.mprinter.ui.main.AboutFragment
import com.landarix.mprinter.utils.FileCacheUtils
import com.landarix.mprinter.utils.ProgressUtils
import com.landarix.qyapi.QYAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.limuyang2.customldialog.IOSMsgDialog

/**
 * 设置
 */
class SettingFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.setting)
        requireView().findViewById<SuperTextView>(R.id.user_cache).setOnClickListener {
            clearCache()
        }
        requireView().findViewById<SuperTextView>(R.id.about_stv).setOnClickListener {
            startActivity(BackAbleActivity.newIntent(AboutFragment::class.java))
        }
        // A missing flag defaults to false, so the logout button is shown and wired only when a
        // login has been stored.
        val isLogined = App.instance.preferences["app_is_logined", false]!!
        if (isLogined) {
            requireView().findViewById<SuperTextView>(R.id.logout_btn).visibility = View.VISIBLE
            //退出账号
            requireView().findViewById<SuperTextView>(R.id.logout_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Cancel only closes the dialog. Outside taps are disabled, so the user must
                    // pick one of the two buttons.
                    IOSMsgDialog.init(childFragmentManager).setTitle("").setMessage(resources.getString(R.string.are_you_logout))
                            .setNegativeButton(resources.getString(R.string.cancel),
                                    View.OnClickListener { }, Color.RED)
                            .setPositiveButton(resources.getString(R.string.confirm), View.OnClickListener {
                                // When there is no connection, the server call is skipped and
                                // logout happens locally only.
                                if (NetworkUtils.isConnected()) {
                                    launchOnIO {
                                        try {
                                            val user = UserInfo.userInfoFromSp
                                            // The call suspends on the IO dispatcher. Any
                                            // exception from it lands in the empty catch, so the
                                            // flag, printer and screen stay as they were.
                                            val result = ApiClient.apiService.logout(user.token).await()
                                            // 5012 is also treated as a completed logout
                                            if (result.status == Result.SUCCESS || result.status == 5012) {
                                                // The printer disconnect, preference write and
                                                // activity start run on the main thread.
                                                withContext(Dispatchers.Main) {
                                                    if (QYAPI.getInstance().connectedDevice != null) {
                                                        QYAPI.getInstance().disconnect()
                                                    }
                                                    App.instance.preferences.put("app_is_logined", false)
                                                    val intent = Intent(activity,
                                                            PlatformSelectorActivity::class.java)
                                                    // NEW_TASK with CLEAR_TASK drops the existing back
                                                    // stack, so Back cannot return to screens opened
                                                    // while logged in.
                                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                    startActivity(intent)
                                                    finish()
                                                }
                                            }
                                        } catch (e: Exception) {
                                        }
                                    }
                                } else {
                                    // The offline branch repeats the steps of a successful online
                                    // logout, in the same order.
                                    if (QYAPI.getInstance().connectedDevice != null) {
                                        QYAPI.getInstance().disconnect()
                                    }
                                    App.instance.preferences.put("app_is_logined", false)
                                    val intent = Intent(activity,
                                            PlatformSelectorActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                    finish()
                                }
                            })
                            .setCancelableOutside(false).show()
                }
            })
        } else {
            requireView().findViewById<SuperTextView>(R.id.logout_btn).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // This re-reads the size each time the fragment resumes. Failures, such as a missing
            // view or context, leave the old label in place.
            requireView().findViewById<SuperTextView>(R.id.user_cache).setRightString(FileCacheUtils.getTotalCacheSize(context!!))
        } catch (e: Exception) {
        }
    }

    /**
     * 清除缓存
     */
    internal fun clearCache() {
        // A false result from show returns before any thread starts, so nothing is cleared.
        val showProgress = ProgressUtils.show(context!!)
        if (!showProgress) return
        // The activity is captured on the calling thread, and the worker uses only this reference
        // for clearing and posting back.
        val act = activity!!
        Thread(Runnable {
            try {
                // The fixed 1500 ms sleep before clearing keeps the progress indicator up for at
                // least that long.
                Thread.sleep(1500)
                FileCacheUtils.clearAllCache(act)
                // The toast, label update and progress dismissal all need the UI thread. The label
                // update has its own try, so dismiss still runs if the view is gone.
                act.runOnUiThread {
                    ToastUtils.showLong(act.getString(R.string.user_clearsuccess))
                    try {
                        requireView().findViewById<SuperTextView>(R.id.user_cache).setRightString(FileCacheUtils.getTotalCacheSize(context!!))
                    } catch (e: Exception) {
                    }
                    ProgressUtils.dismiss()
                }
            } catch (e: InterruptedException) {
                // An interrupt during the sleep skips both the clearing and the UI block.
                e.printStackTrace()
            }
        }).start()
    }

}
