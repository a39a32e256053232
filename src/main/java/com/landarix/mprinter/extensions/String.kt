/*
 * Sends the string to the Umeng analytics agent as an event identifier, using the application
 * context.
 */
package com.landarix.mprinter.extensions

import com.blankj.utilcode.util.Utils
import com.umeng.analytics.MobclickAgent

fun String.sendEventToMob() {
    //umeng
    if ("https://api.service.example/" != "https://api-test.service.example/") MobclickAgent.onEvent(Utils.getApp().applicationContext, this)
}
