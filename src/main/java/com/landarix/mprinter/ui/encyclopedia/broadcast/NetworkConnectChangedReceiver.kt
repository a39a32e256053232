/*
 * Listens for broadcasts and, on each one, checks whether the device has a usable active network
 * by asking the system connectivity service through the app-wide context rather than the context
 * passed in. A helper maps connectivity type codes to display labels.
 */
package com.landarix.mprinter.ui.encyclopedia.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.landarix.mprinter.App

/**
 * 网络状态的变化的广播接收器
 */
class NetworkConnectChangedReceiver : BroadcastReceiver() {
    companion object {
        const val WIFI_TYPE = "WIFI网络"
        const val MOBILE_TYPE = "移动网络"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        checkNetWork()
    }

    /**
     * return true->已经连接.false->未连接
     * */
    private fun checkNetWork(): Boolean {
        val systemService = App.instance.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE)
        val connectivityManager = systemService as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // True only when an active network exists, reports connected and is in the CONNECTED
        // detailed state; availability then decides. With no active network, for example in
        // airplane mode, the result is false.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected
                && activeNetworkInfo.detailedState == NetworkInfo.DetailedState.CONNECTED) {
            return activeNetworkInfo.isAvailable
        }
        return false
    }

    private fun getConnectType(type: Int): String {
        var connType = ""
        // Only the mobile and Wi-Fi codes get a label; any other type, such as ethernet, returns
        // the empty string.
        when (type) {
            ConnectivityManager.TYPE_MOBILE -> connType = MOBILE_TYPE
            ConnectivityManager.TYPE_WIFI -> connType = WIFI_TYPE
            else -> {
            }
        }
        return connType
    }
}
