/*
 * Ends the session by dropping the printer link, then replaces the whole activity stack with the
 * platform selector screen.
 */
package com.landarix.mprinter.utils

import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.landarix.mprinter.ui.login.PlatformSelectorActivity
import com.landarix.qyapi.QYAPI

object SessionUtils {

    fun logout() {
        // 断开打印机连接
        val qyapi = QYAPI.getInstance()
        // A disconnect is sent only when a device is attached.
        if (qyapi.connectedDevice != null) {
            QYAPI.getInstance().disconnect()
        }

        // 回到登录页面
        if (ActivityUtils.getTopActivity() != null) {
            // The screen switch runs on the top activity's main thread; with no top activity,
            // nothing is shown.
            ActivityUtils.getTopActivity().runOnUiThread {
                val i = Intent(ActivityUtils.getTopActivity(), PlatformSelectorActivity::class.java)
                // CLEAR_TASK with NEW_TASK drops the existing task, so Back cannot return to an
                // earlier screen.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ActivityUtils.getTopActivity().startActivity(i)

                ActivityUtils.finishAllActivities()
            }
        }
    }

}
